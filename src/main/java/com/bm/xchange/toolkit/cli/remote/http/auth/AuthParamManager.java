/*
 * Builds a RemoteConf from a site's properties file and signs requests for that site.
 * createRemoteConf reads the file chosen by BootstrapConf.setOAuth and checks that its values are
 * present and parse as URIs. prepareAuth then sets the Authorization header: with --basic-auth it
 * prompts for a user name and password; without it, it first posts a client-credentials request to
 * the token URL and uses the returned access_token as a Bearer token. prepareRequest only sets the
 * target URI, so callers set the URL and the auth header on the same request builder
 * independently.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.http.HttpStatus;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Reads a site file and signs requests for that site: with --basic-auth by the user name and
 * password typed at the console, else by a token of the site's OAuth client (client-credentials
 * grant).
 */
public class AuthParamManager {
    /**
     * The option flag, then the property keys read from the site file; the file is loaded with
     * java.util.Properties, so keys are case-sensitive.
     */
    public static final String BASIC_AUTH_OPTION = "--basic-auth";
    public static final String URL_KEY = "url";
    public static final String CLIENT_ID_KEY = "clientId";
    public static final String CLIENT_SECRET_KEY = "clientSecret";
    public static final String TOKEN_URL_KEY = "tokenUrl";

    private final HttpConnector httpConnector;
    private final HttpClientFactory httpClientFactory;
    private final HttpFlowFactory httpFlowFactory;
    /**
     * Parses only the token endpoint's JSON reply.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public AuthParamManager(HttpConnector httpConnector, HttpClientFactory httpClientFactory,
            HttpFlowFactory httpFlowFactory) {
        this.httpConnector = Objects.requireNonNull(httpConnector);
        this.httpClientFactory = Objects.requireNonNull(httpClientFactory);
        this.httpFlowFactory = Objects.requireNonNull(httpFlowFactory);
    }

    /**
     * Reads the site file that bootstrapConf.setOAuth selected; the OAuth client's keys are needed
     * only without --basic-auth.
     */
    public RemoteConf createRemoteConf(SystemConsole console, ProgramInput input, Optional<Workspace> workspace,
            BootstrapConf bootstrapConf) throws IOException {
        // Resolving fails on a null name, so setOAuth must have run before this.
        Path siteFile = bootstrapConf.getOAuthFile();
        Properties site = new Properties();
        try (Reader reader = Files.newBufferedReader(siteFile)) {
            site.load(reader);
        }
        // The URL is always required; under --basic-auth the client keys are passed as found
        // (untrimmed, possibly null) and the token URL is null, because only the token path uses
        // them.
        boolean basicAuth = input.isOptionEnabled(BASIC_AUTH_OPTION);
        return new RemoteConf(uri(site, URL_KEY, siteFile),
                basicAuth ? site.getProperty(CLIENT_ID_KEY) : required(site, CLIENT_ID_KEY, siteFile),
                basicAuth ? site.getProperty(CLIENT_SECRET_KEY) : required(site, CLIENT_SECRET_KEY, siteFile),
                basicAuth ? null : uri(site, TOKEN_URL_KEY, siteFile));
    }

    /**
     * Returns the value trimmed; a missing key or one holding only whitespace fails, naming the
     * file and the key.
     */
    private static String required(Properties site, String key, Path siteFile) throws InvalidOAuthConfException {
        String value = site.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new InvalidOAuthConfException(siteFile + " has no " + key);
        }
        return value.trim();
    }

    private static URI uri(Properties site, String key, Path siteFile) throws InvalidOAuthConfException {
        String value = required(site, key, siteFile);
        try {
            return URI.create(value);
        } catch (IllegalArgumentException e) {
            throw new InvalidOAuthConfException(siteFile + ": " + key + " is not a URL: " + value);
        }
    }

    /**
     * Sets the request's Authorization header; the migrate tool always passes withAuthorization true.
     */
    public void prepareAuth(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf,
            Workspace workspace, RemoteConf remoteConf, HttpRequest.Builder request, boolean withAuthorization)
            throws IOException, InterruptedException {
        // The user name is trimmed but the password is used exactly as typed. For user "ann" and
        // password "pw" the header is "Basic " plus the Base64 of "ann:pw", that is "Basic
        // YW5uOnB3". A null return (end of input) counts as blank.
        if (input.isOptionEnabled(BASIC_AUTH_OPTION)) {
            String user = console.readLine("User name for " + remoteConf.getUrl() + ": ");
            if (user == null || user.isBlank()) {
                throw new InvalidInputException("User name cannot be blank.");
            }
            char[] password = console.readPassword("Password: ");
            if (password == null || new String(password).isBlank()) {
                throw new InvalidInputException("Password cannot be blank.");
            }
            request.setHeader("Authorization", "Basic " + base64(user.trim() + ":" + new String(password)));
        } else {
            // Each call fetches a new token; nothing is cached between requests.
            workspace.getLogger().log(Level.INFO, "Requesting a token from {0}", remoteConf.getTokenUrl());
            request.setHeader("Authorization", "Bearer " + requestToken(remoteConf));
        }
    }

    /**
     * The client id and secret go in a Basic header and the form body carries only the grant type.
     * A reply with status 401 or 403 throws AuthException from verifyResponseBasic. Any status
     * other than 200, or a reply that is not JSON, throws UnexpectedResponseException.
     */
    private String requestToken(RemoteConf remoteConf) throws IOException, InterruptedException {
        HttpRequest.Builder tokenRequest = httpClientFactory.newRequestBuilder()
                .uri(remoteConf.getTokenUrl())
                .header("Authorization", "Basic " + base64(remoteConf.getClientId() + ":" + remoteConf.getClientSecret()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"));
        HttpResponse<String> response = httpConnector.send(httpClientFactory.newClientBuilder(), tokenRequest,
                httpFlowFactory.responseOfString());
        httpConnector.verifyResponseBasic(response, Set.of(HttpStatus.OK), Set.of("application/json"));
        // path() yields a missing node rather than null, so {"access_token":"abc"} gives "abc",
        // while an absent, numeric or null field fails the textual check below.
        JsonNode token = mapper.readTree(response.body()).path("access_token");
        if (!token.isTextual()) {
            throw new InvalidOAuthConfException("The token endpoint " + remoteConf.getTokenUrl() + " gave no access_token");
        }
        return token.asText();
    }

    /**
     * Credentials are encoded as UTF-8 before Base64, so non-ASCII user names and passwords
     * survive.
     */
    private static String base64(String credentials) {
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Points the request at the site's URL plus path.
     */
    public void prepareRequest(RemoteConf remoteConf, String path, HttpClient.Builder client,
            HttpRequest.Builder request) {
        request.uri(URI.create(remoteConf.getUrl() + path));
    }
}
