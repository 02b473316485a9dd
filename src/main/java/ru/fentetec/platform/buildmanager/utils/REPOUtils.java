/*
 * Wraps two repository clients built from one URL and one set of credentials: the JFrog
 * Artifactory client for downloads and name searches, and a Jersey client with HTTP basic auth
 * that queries a Nexus-style REST search endpoint. The constructor stores repoUrl before building
 * the Jersey resource, because the base URI is derived from that field. searchFileInNexus strips
 * version-like parts from a file name to get an artifact id. search then fetches result pages,
 * following continuation tokens until none is returned, and joins the path of each item.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClient;
import org.jfrog.artifactory.client.DownloadableArtifact;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.Searches;
import org.jfrog.artifactory.client.model.RepoPath;

import ru.fentetec.platform.configuration.utils.Utils;

public class REPOUtils {

	private static Logger logger = Logger.getLogger(REPOUtils.class);

    /**
     * The constructor replaces this default before any use; getBaseURI reads this field.
     */
    private String repoUrl = "http://localhost/artifactory"; // http://<host>:<port>/repository
    
    private Artifactory artifactory;
    /**
     * Root resource for the REST calls, carrying the basic-auth filter; searchQuery extends it
     * with the segments service/rest/v1/search/assets.
     */
    final WebResource service;
    final WebResource searchQuery;

    public REPOUtils(String repoUrl, String user, String pass) {
    	// Must run before getService below, since getBaseURI reads the repoUrl field; the
    	// Artifactory client is given the URL directly.
    	setRepoUrl(repoUrl);
    	setArtifactory(ArtifactoryClient.create(repoUrl, user, pass));
    	
        service = getService(user, pass);
        searchQuery = service
        		.path("service")
        		.path("rest")
        		.path("v1")
        		.path("search")
        		.path("assets");
    }

    /**
     * @param path - путь до файла + само имя файла Например: /directory/file_name.xml
     * @param destPath - директория, куда надо будет сохранить файл
     */
    public void downloadFileInArtifactory(String repo, String path, String destPath) {
		logger.debug("Скачивание файла из artifactory");
		// path is relative to the repository named by repo; the stream from doDownload is handed
		// with destPath to Utils.extractResources.
		RepositoryHandle repositoryHandle = artifactory.repository(repo);
		DownloadableArtifact artifact = repositoryHandle.download(path);
		
		Utils.extractResources(destPath, artifact.doDownload());
    }

    public List<String> searchFileInArtifactory(String file){
		logger.debug("Поиск файла в artifactory");

		// Searches by artifact name and keeps only each hit's item path, so the repository key is
		// dropped and equal paths found in different repositories appear as duplicates.
		Searches searches = artifactory.searches().artifactsByName(file);
		List<RepoPath> repoPaths = searches.doSearch(); // execute the search
		List<String> paths = new ArrayList<>();

		for (RepoPath repoPath : repoPaths) {
			paths.add(repoPath.getItemPath());
		}

		return paths;
	}

    public void downloadFileFromNexus(String repo, String path, String destPath) {
		logger.debug("Скачивание файла из nexus");
		throw new RuntimeException("Скачивание из Nexus не реализовано!");
    }

    /**
     * Searches for a file in the Nexus repository by name and returns the paths of the files found
     * 
     * @param file - имя файла
     * @return List<String> - пути до файла в nexus
     */
    public List<String> searchFileInNexus(String file){
		logger.debug("Поиск файла в nexus");

		// PatternFly-4.0.18.jar
		// убрать следующие паттерны:
		// -GA
		// -DEV-2021.00.01-SNAPSHOT
		// -PROD-2021-GA
		// СБ_НСИ-2.2.12
		// -IBSO-${version}
		file = file.replaceAll(
							// -DEV-2021.00.01-SNAPSHOT или -2.2.13.jar 
							"(DEV|PROD|-IBSO)-(SNAPSHOT|[\\d-.]+)"
							// -GA
							+ "|(-GA)"
							// -jre
							+ "|(-jre)"
							// Должно удалить то, что после дефисом идущие 2 числа. Пример: -2021-03
							+ "|((?<![a-z0-9])[0-9]+-[0-9]+)",
							"");
		// Keeps everything before the last hyphen, so PatternFly-4.0.18.jar gives PatternFly and
		// lib-SNAPSHOT.jar gives lib; a name with no hyphen only loses its final extension, so
		// guava.jar gives guava.
		String artifactId = file.contains("-") ? file.substring(0, file.lastIndexOf("-")) : file.replaceFirst("\\.\\w+$", "");
		// queryParam returns a new resource, so the shared searchQuery is not altered from one
		// search to the next.
		return search(searchQuery.queryParam("name", artifactId));
    }

    private List<String> search(WebResource origSearchQuery){
		return search(origSearchQuery, null);
    }

    private List<String> search(WebResource origSearchQuery, String continuationToken) {
		WebResource tempSearchQuery;
		// The token is added to the original query, not to a previous page's query, so each
		// request carries at most one continuationToken parameter.
		if (continuationToken != null) {
			tempSearchQuery = origSearchQuery.queryParam("continuationToken", continuationToken);
		}
		else {
			tempSearchQuery = origSearchQuery;
		}

        logger.info(tempSearchQuery);
        ClientResponse artifactCandidates = tempSearchQuery.accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        JSONObject entity = artifactCandidates.getEntity(JSONObject.class);
		JSONArray array = entity.getJSONArray("items");
		// A page with an empty items array adds no paths, but its continuation token is still
		// checked below.
		Collection<JSONObject> collection = JSONArray.toCollection(array, JSONObject.class);
		List<String> paths = new ArrayList<>();
		for (JSONObject jsonObject : collection) {
			paths.add(jsonObject.getString("path"));
		}
		// continuationToken addition
		continuationToken = (String) entity.get("continuationToken");
		if (continuationToken != null) {
			logger.info("Слишком много результатов, продолжаем поиск по токену " + continuationToken);
			paths.addAll(search(origSearchQuery, continuationToken));
		}
        return paths;
    }

    private WebResource getService(String user, String password) {
        ClientConfig config = new DefaultClientConfig();
        // The JSON provider is registered on the config before Client.create, so the client it
        // builds can read JSON entities.
        config.getClasses().add(JacksonJsonProvider.class);

		Client client = Client.create(config);
		// логин:пароль
		client.addFilter(new HTTPBasicAuthFilter(user, password));
        
        return client.resource(getBaseURI());
    }

    private URI getBaseURI() {
        return UriBuilder.fromUri(repoUrl.replace("repository", ""))
            .build();
    }

	public Artifactory getArtifactory() {
		return artifactory;
	}

	public void setArtifactory(Artifactory artifactory) {
		this.artifactory = artifactory;
	}

	public String getRepoUrl() {
		return repoUrl;
	}

	/**
	 * Changing the URL after construction does not rebuild service, searchQuery or the Artifactory
	 * client, which keep the value given to the constructor.
	 */
	public void setRepoUrl(String repoUrl) {
		this.repoUrl = repoUrl;
	}
}
