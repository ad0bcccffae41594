/*
 * Builds a JSON version string from two classpath resources: the app version number parsed from
 * #define lines in AppVersion.h, and build details from git.json. The app version is spliced in as
 * the first key of the git JSON. Fixed fallback JSON takes its place when git.json is missing or
 * unreadable. The result is logged once at startup.
 */
package com.dortedex.aam.admin.service;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class VersionServiceImpl implements VersionService {

    /**
     * The order of these keys sets the order of the dot-joined parts, major first.
     */
    private static final String[] APP_KEYS = {"APP_VERSION_MAJOR", "APP_VERSION_BRANCH_NUM", "APP_VERSION_BRANCH_VER"};

    @PostConstruct
    public void logVersion() {
        // Any failure is only logged, so building the version string cannot stop the bean from
        // starting.
        try {
            String versionString = generateVersionJsonString();
            log.info(versionString);
        } catch (Exception e) {
            log.error("Error while generating version string", e);
        }
    }

    @Override
    public String generateVersionJsonString() {
        final String version = readAppVersion();
        final String insertVersion = "\"appVersion\" : \"" + version + "\"";

        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("git.json");
        // A missing git.json gives fallback JSON marked IDE-SNAPSHOT, and a read error gives one
        // marked IDE-SNAPSHOT-NOT-FOUND, so the two cases stay apart in the log.
        if (inputStream == null) {
            String generateFallbackJson = VersionServiceImpl.generateFallbackJson("IDE-SNAPSHOT");
            generateFallbackJson = insertKeyValueToJson(generateFallbackJson, insertVersion);
            return generateFallbackJson;
        }

        try {
            String fileText = getFileText(inputStream, "UTF-8");
            fileText = insertKeyValueToJson(fileText, insertVersion);
            return fileText;

        } catch (IOException e) {
            String generateFallbackJson = VersionServiceImpl.generateFallbackJson("IDE-SNAPSHOT-NOT-FOUND");
            generateFallbackJson = insertKeyValueToJson(generateFallbackJson, insertVersion);
            return generateFallbackJson;
        }
    }

    /**
     * Inserts the pair right after the first opening brace; for example, {"a":1} with "appVersion"
     * : "2.1.0" becomes {"appVersion" : "2.1.0", "a":1}. Text without a brace comes back
     * unchanged.
     */
    private static String insertKeyValueToJson(String json, String keyValue) {
        int indexOf = json.indexOf("{");
        if (indexOf >= 0) {
            json = json.substring(0, indexOf + 1) + keyValue + ", " + json.substring(indexOf + 1);
        }
        return json;
    }

    /**
     * Reads the whole stream in 8192-char chunks; the try-with-resources closes the reader and,
     * with it, the stream.
     */
    public static String getFileText(InputStream inputStream, String charsetName) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(inputStream, charsetName)) {
            char[] buffer = new char[8192];
            int length;

            while ((length = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, length);
            }
        }

        return builder.toString();
    }


    public static String generateFallbackJson(String gitCommitId) {
        return "{\"gitBranch\" : \"master\",  \"gitCommitId\" : \"" + gitCommitId + "\", \"gitBuildTime\" : \"1970-10-01T14:39:17.985\"}";
    }

    public static List<String> readLines(InputStream is, String charset) throws IOException {
        final ArrayList<String> result = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
        String line;
        while ((line = br.readLine()) != null) {
            result.add(line);
        }
        return result;
    }

    /**
     * Reads the resource "AppVersion.h" and joins the values of the keys defined in {@link #APP_KEYS}.
     *
     * @return String e. g "2.1.0", or an empty string on failure
     */
    @Override
    public String readAppVersion() {
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("AppVersion.h")) {
            List<String> lines = VersionServiceImpl.readLines(inputStream, "UTF-8");

            StringJoiner stringJoiner = new StringJoiner(".");
            for (String key: APP_KEYS) {
                // Example: the line #define APP_VERSION_MAJOR 2 yields 2. A key with no matching
                // line adds no part, so the version may have fewer than three parts.
                Pattern pattern = Pattern.compile("#define\\s+" + key + "\\s+([0-9]+)");
                joinAppVersion(pattern, stringJoiner, lines);
            }
            return stringJoiner.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the first matching line counts for each key, so a repeated define is ignored.
     */
    private void joinAppVersion(Pattern pattern, StringJoiner stringJoiner, List<String> lines) {
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                stringJoiner.add(matcher.group(1));
                break;
            }
        }
    }

}
