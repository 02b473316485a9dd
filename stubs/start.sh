#!/bin/bash
# Builds and starts the stand-ins BuildManager works against, all on localhost:
#   repository manager (RepositoryServer.java, port 8081), files in stubs/work/repo;
#   the schema's database (H2 in Oracle mode, TCP port 9092), loaded from db.sql;
#   the platform's tools (tools/) and jars (platform/), published into the repository under PROD.xml's coordinates,
#   with the third-party libraries PROD.xml and db.sql name.
# Running it again leaves running servers as they are. stubs/stop.sh ends them.
set -e
cd "$(dirname "$0")"
W=work
M2=${M2_REPO:-$HOME/.m2/repository}
PROD=../src/main/resources/PROD.xml
DEPLOY=http://localhost:8081/artifactory/libs-release-local
mkdir -p $W/classes $W/platform
ver() { sed -n "s/.*artifactId=\"$1\" versionModule=\"\([^\"]*\)\".*/\1/p" $PROD; }
alive() { [ -f $W/$1.pid ] && kill -0 "$(cat $W/$1.pid)" 2>/dev/null; }
wait_port() { for i in $(seq 1 60); do (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0; sleep 0.5; done; echo "port $1 did not open"; exit 1; }

if [ ! -f $W/h2.jar ]; then
  mvn -B -q dependency:get -Dartifact=com.h2database:h2:2.2.224
  cp $M2/com/h2database/h2/2.2.224/h2-2.2.224.jar $W/h2.jar
fi

if ! alive repo; then
  nohup java RepositoryServer.java $W/repo 8081 > $W/repo.log 2>&1 &
  echo $! > $W/repo.pid
fi
if ! alive db; then
  nohup java -cp $W/h2.jar org.h2.tools.Server -tcp -tcpPort 9092 -ifNotExists -baseDir "$PWD/$W/db" > $W/db.log 2>&1 &
  echo $! > $W/db.pid
fi
wait_port 8081
wait_port 9092
java -cp $W/h2.jar org.h2.tools.RunScript -url "jdbc:h2:tcp://localhost:9092/ibs;MODE=Oracle" -user IBS -password ibs -script db.sql

# deploy <groupId> <artifactId> <version> <file> [pom]: publishes once
deploy() {
  [ -f "$W/repo/libs-release-local/${1//.//}/$2/$3/$2-$3.jar" ] && return 0
  local pom=(-DgeneratePom=true)
  [ -n "$5" ] && pom=(-DpomFile="$5")
  mvn -B -q deploy:deploy-file -Durl=$DEPLOY -DrepositoryId=repo -Dfile="$4" -DgroupId=$1 -DartifactId=$2 -Dversion=$3 -Dpackaging=jar "${pom[@]}"
  # an earlier local copy of a platform jar would be taken instead of the one just published
  [ "$1" != ibso ] || rm -rf "$M2/ibso/$2/$3"
}

javac -encoding UTF-8 -d $W/classes tools/*.java
javac -encoding UTF-8 -d $W/platform $(find platform -name '*.java')
# the tools read the schema through the H2 driver beside them
echo "Class-Path: $PWD/$W/h2.jar" > $W/tools.mf
jar cfme $W/ddl2hbm.jar $W/tools.mf Ddl2hbm -C $W/classes Ddl2hbm.class -C $W/classes recompile.class -C $W/classes SchemaClasses.class
jar cfme $W/compiler-runner.jar $W/tools.mf CompilerRunner -C $W/classes CompilerRunner.class -C $W/classes SchemaClasses.class
jar cfme $W/core-metamodel-cache-starter.jar $W/tools.mf CacheStarter -C $W/classes CacheStarter.class -C $W/classes SchemaClasses.class
jar cfe $W/jar-repack.jar JarRepack -C $W/classes JarRepack.class
jar cf $W/platform2mca.jar -C $W/platform .
for tool in ddl2hbm compiler-runner core-metamodel-cache-starter jar-repack platform2mca; do
  deploy ibso $tool "$(ver $tool)" $W/$tool.jar
done

# third-party libraries: PROD.xml's and the enabled rows of db.sql's Z#java_libs
for gav in commons-lang:commons-lang:$(ver commons-lang) commons-codec:commons-codec:1.15; do
  IFS=: read -r g a v <<< "$gav"
  p=$M2/${g//.//}/$a/$v/$a-$v
  [ -f $p.jar ] || mvn -B -q dependency:get -Dartifact=$gav -Dtransitive=false
  cp $p.jar $p.pom $W/
  deploy $g $a $v $W/$a-$v.jar $W/$a-$v.pom
done
echo "stand-ins started: repository http://localhost:8081/artifactory/repo, database jdbc:h2:tcp://localhost:9092/ibs;MODE=Oracle"
