package com.veldevel.partition.calculator.algo.hash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a collation's sort weights from a resource beside this class (made by weights.sh): lines
 * "code&lt;TAB&gt;weight" in hex, listing only the codes that do not weigh themselves.
 */
public final class WeightTable {

    private WeightTable() {
    }

    /**
     * @return weights of codes 0 to 0xFFFF, indexed by code
     */
    public static int[] load(String resource) {
        // Every code weighs itself by default, so the table only has to list codes that differ.
        int[] weights = new int[0x10000];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = i;
        }
        // A name without a leading slash is resolved in this class's package.
        try (InputStream in = WeightTable.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing weight table: " + resource);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Blank lines and lines starting with '#' are skipped.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int tab = line.indexOf('\t');
                // Throws on a line without a tab, on bad hex, or on a code above 0xFFFF. A code
                // listed twice keeps its last weight.
                weights[Integer.parseInt(line.substring(0, tab), 16)] = Integer.parseInt(line.substring(tab + 1), 16);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return weights;
    }
}
