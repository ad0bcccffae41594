package com.dortedex.aam.admin.util.eula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.boot.system.SystemProperties;

class EulaUtil {

    static final String EULA_DIR = "/src/main/java/com/dortedex/aam/admin/util/eula/";
    static final String[] CSV_HEADER = new String[]{"module name", "name", "version", "licenses", "licenseText"};
    static final String COMPONENT_NODE = "components";
    static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Expects args[0], an SBOM file name under EULA_DIR relative to the working directory. The CSV
     * is written beside it, named from the text before the first dot: "bom.cyclonedx.json" gives
     * "bom.csv".
     */
    public static void main(String[] args) throws IOException {
        var fileName = args[0];
        var sbom = new File(SystemProperties.get("user.dir") + EULA_DIR + fileName);
        var tree = new ObjectMapper().readTree(sbom);
        List<Component> components = new ArrayList<>();
        traverse(tree, components);

        try (BufferedWriter bufferedWriter = new BufferedWriter(
                new FileWriter(SystemProperties.get("user.dir") + EULA_DIR + fileName.split("\\.")[0] + ".csv"));
             CSVPrinter csvPrinter = new CSVPrinter(bufferedWriter, CSVFormat.Builder.create()
                     .setHeader(CSV_HEADER)
                     .build())) {
            for (List<String> rec : prepareCsvData(components)) {
                csvPrinter.printRecord(rec);
            }
        }
    }

    /**
     * Traverses through all components and branches in a given JsonNode and adds each
     * Component object parsed from the JSON structure to the provided list of components.
     * This method continues traversing the JSON tree recursively until all nested
     * components and their branches have been visited.
     *
     * @param tree       the root JsonNode representing the JSON structure to be traversed
     * @param components the list to which all parsed Component objects will be added
     * @throws JsonProcessingException if an error occurs while processing the JSON tree
     */
    static void traverse(JsonNode tree, List<Component> components) throws JsonProcessingException {
        // The root must hold a "components" array. The walk is depth-first, so each parent is
        // listed before its nested components.
        for (var node : tree.get(COMPONENT_NODE)) {
            var component = OBJECT_MAPPER.readValue(node.toString(), Component.class);
            components.add(component);
            if (node.get(COMPONENT_NODE) != null) {
                traverse(node, components);
            }
        }
    }

    /**
     * Prepares the data for CSV from a list of components.
     *
     * @param components the list of components containing module name, version, licenses, and external references
     * @return a list of CSV records, where each record is represented as a list of strings
     */
    static List<List<String>> prepareCsvData(List<Component> components) {
        var data = new ArrayList<List<String>>();

        for (var component : components) {
            List<String> row = new ArrayList<>();
//              module name
            row.add(component.getName() + "@" + component.getVersion());
//            name
            row.add(component.getName());
//            version
            row.add(component.getVersion());
//            licenses
            if (component.getLicenses() != null) {
                // Only the first license entry is used; any others are ignored.
                var licenseInner = component.getLicenses().getFirst().getLicenseInner();
                if (licenseInner != null && licenseInner.getId() != null) {
                    row.add(licenseInner.getId());
                } else if (licenseInner != null && licenseInner.getName() != null) {
                    row.add(licenseInner.getName());
                } else {
                    // A component whose first license has neither id nor name gets no CSV row at
                    // all.
                    continue;
                }
//            licenseText
                if (licenseInner.getText() != null) {
                    // The text is Base64-decoded using the platform default charset. Newlines are
                    // removed so each license text stays on one line.
                    row.add(new String(Base64.getDecoder().decode(licenseInner.getText().getContent())).replace("\n", ""));
                } else if (component.getExternalReferences() != null) {
                    row.add(component.getExternalReferences().getFirst().getUrl());
                } else if (licenseInner.getUrl() != null) {
                    row.add(licenseInner.getUrl());
                }
            }

            data.add(row);
        }

        return data;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @SuppressWarnings("unused")
    static class Component {
        private String type;
        private String name;
        private String version;
        private List<License> licenses;
        private List<ExternalRef> externalReferences;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class License {
        /**
         * Maps the nested "license" object found inside each entry of the licenses array.
         */
        @JsonProperty("license")
        private LicenseInner licenseInner;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class LicenseInner {
        private String id;
        private LicenseInnerText text;
        private String name;
        private String url;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class LicenseInnerText {
        private String content;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ExternalRef {
        private String url;
    }

}
