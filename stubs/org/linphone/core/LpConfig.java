// Stand-in for the SIP engine: the engine's ini settings store ([section] key=value), optionally backed by a file.
package org.linphone.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class LpConfig {

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    /** The file sync() writes, or null. */
    private final String path;

    /** Reads factoryPath (defaults, may be null), then path over it; missing files read as empty. */
    LpConfig(String path, String factoryPath) {
        this.path = path;
        read(factoryPath);
        read(path);
    }

    /** A config with no file behind it. */
    static LpConfig fromString(String text) {
        LpConfig config = new LpConfig(null, null);
        config.parse(text);
        return config;
    }

    private void read(String file) {
        if (file == null || !new File(file).isFile()) return;
        try {
            parse(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable file counts as empty.
        }
    }

    private void parse(String text) {
        Map<String, String> section = null;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = sections.get(name);
                if (section == null) {
                    section = new LinkedHashMap<>();
                    sections.put(name, section);
                }
            } else if (section != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> s = sections.get(section);
        String value = s != null ? s.get(key) : null;
        return value != null ? value : defaultValue;
    }

    public synchronized int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Stored as 1/0; any other non-zero number also reads as true. */
    public synchronized boolean getBool(String section, String key, boolean defaultValue) {
        return getInt(section, key, defaultValue ? 1 : 0) != 0;
    }

    /** A null value removes the key. */
    public synchronized void setString(String section, String key, String value) {
        Map<String, String> s = sections.get(section);
        if (value == null) {
            if (s != null) s.remove(key);
            return;
        }
        if (s == null) {
            s = new LinkedHashMap<>();
            sections.put(section, s);
        }
        s.put(key, value);
    }

    public synchronized void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    /** Writes every setting to the file this config was read from; nothing when it has none. */
    public synchronized void sync() {
        if (path == null) return;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            sb.append('[').append(s.getKey()).append("]\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            sb.append('\n');
        }
        try {
            Files.write(new File(path).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LinphoneCoreFactory.instance().log(16, "Cannot write config " + path + ": " + e);
        }
    }
}
