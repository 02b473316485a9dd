-- Stand-in for the schema's Oracle database (H2 in Oracle mode): the tables BuildManager reads.
CREATE TABLE IF NOT EXISTS Z#java_libs (C_ENABLED NUMBER(1), C_GROUPID VARCHAR2(200), C_ARTIFACTID VARCHAR2(200), C_VERSION VARCHAR2(50));
DELETE FROM Z#java_libs;
INSERT INTO Z#java_libs VALUES (1, 'commons-codec', 'commons-codec', '1.15');
INSERT INTO Z#java_libs VALUES (0, 'commons-collections', 'commons-collections', '3.2.2');
CREATE TABLE IF NOT EXISTS classes (id VARCHAR2(100), modified DATE);
CREATE TABLE IF NOT EXISTS class_relations (parent_id VARCHAR2(100), child_id VARCHAR2(100), distance NUMBER);
CREATE TABLE IF NOT EXISTS class_attributes (class_id VARCHAR2(100), self_class_id VARCHAR2(100));
DELETE FROM classes;
DELETE FROM class_relations;
INSERT INTO classes VALUES ('CLIENT', SYSDATE);
INSERT INTO classes VALUES ('ACCOUNT', SYSDATE - 30);
INSERT INTO class_relations VALUES ('CLIENT', 'CLIENT', 0);
-- a schema user that may read the classes but not the Java libraries
CREATE USER IF NOT EXISTS MODELER PASSWORD 'modeler';
GRANT SELECT ON classes TO MODELER;
