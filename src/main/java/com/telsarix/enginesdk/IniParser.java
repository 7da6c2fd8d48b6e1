package com.telsarix.enginesdk;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads "[section]" headers followed by "key=value" lines. Blank lines and lines starting with '#'
 * or ';' are skipped.
 */
class IniParser {

    /**
     * Parses the first length bytes of the file. Returns null when a line is neither a section, a
     * key=value pair inside a section, nor a comment.
     */
    HashMap<String, Properties> parseFile(String path, int length) throws IOException {
        byte[] data = new byte[Math.max(length, 0)];
        FileInputStream in = new FileInputStream(path);
        try {
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            if (read < data.length) {
                throw new IOException("Short file: " + path);
            }
        } finally {
            SDKUtils.close(in);
        }

        HashMap<String, Properties> sections = new HashMap<String, Properties>();
        Properties current = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new Properties();
                sections.put(line.substring(1, line.length() - 1).trim(), current);
                continue;
            }
            int separator = line.indexOf('=');
            if (current == null || separator <= 0) {
                return null;
            }
            current.setProperty(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return sections;
    }
}
