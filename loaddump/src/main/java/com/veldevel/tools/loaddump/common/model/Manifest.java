package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The CSV settings of a dump, saved as ".MANIFEST.bin" in its data directory so that a CSV load of
 * the dump reads the files the way they were written. Kryo-serialised: a no-arg constructor and
 * only field types Kryo knows (strings, characters, booleans).
 */
public class Manifest {

    private static final String FILE_NAME = ".MANIFEST.bin";
    /**
     * The name older dumps used, still read when no ".MANIFEST.bin" is there.
     */
    private static final String OLD_FILE_NAME = "MANIFEST.bin";

    /**
     * Not serialised. load sets it from the manifest file's own directory, so a moved dump still
     * resolves its paths.
     */
    private transient String dataPath;
    private String columnSeparator;
    private Character columnDelimiter;
    private Character escapeCharacter;
    private String lineSeparator;
    private String nullString;
    private String emptyReplacer;
    private String fileEncoding;
    private boolean withTrim;
    private boolean trailingDelimiter;
    /**
     * Whether the files start with a header line: a dump writes one unless --skip-header is given.
     */
    private boolean withHeader;

    public Manifest() {}

    public Manifest(BaseParameter parameter) {
        // a one-file dump's storage path is the file itself: its manifest goes beside it
        this.dataPath = parameter instanceof DumpParameter && ((DumpParameter) parameter).getOutputFile() != null
                ? parameter.getFilePath() : parameter.getDataPath();
        this.columnSeparator = parameter.getColumnSeparator();
        this.columnDelimiter = parameter.getColumnDelimiter();
        this.escapeCharacter = parameter.getEscapeCharacter();
        this.lineSeparator = parameter.getLineSeparator();
        this.nullString = parameter.getNullString();
        this.emptyReplacer = parameter.getEmptyReplacer();
        this.fileEncoding = parameter.getFileEncoding();
        this.withTrim = parameter.isWithTrim();
        this.trailingDelimiter = parameter.isTrailingDelimiter();
        this.withHeader = !parameter.isSkipHeader();
    }

    /**
     * Reads a manifest; null if the file cannot be read as one.
     */
    public static Manifest load(FileSystem fs, Path path) throws Exception {
        Manifest manifest = SerializeUtils.deserializeObjectByKryo(fs.open(path));
        if (manifest != null) {
            // The directory holding the file read, whatever path the dump itself was written to.
            manifest.dataPath = path.getParent().toString();
        }
        return manifest;
    }

    public String toPath() {
        // Always the current name, never the older one.
        return FileUtils.toPath(dataPath, FILE_NAME);
    }

    /**
     * The manifest to read on the storage's file system: ".MANIFEST.bin", or else an older dump's
     * "MANIFEST.bin" if only that exists.
     */
    public Path toPathCompat(FileSystem fs) throws IOException {
        Path path = new Path(toPath());
        Path oldPath = new Path(FileUtils.toPath(dataPath, OLD_FILE_NAME));
        // If both names exist, the current one wins. If neither exists, the current path is
        // returned, so a caller opening it gets the file-not-found from the file system.
        return !fs.exists(path) && fs.exists(oldPath) ? oldPath : path;
    }

    /**
     * Sets the load's CSV options to the dump's; a header line written by the dump is skipped.
     */
    public void replaceTo(LoadParameter parameter) {
        parameter.setColumnSeparator(columnSeparator);
        parameter.setColumnDelimiter(columnDelimiter);
        parameter.setEscapeCharacter(escapeCharacter);
        parameter.setLineSeparator(lineSeparator);
        parameter.setNullString(nullString);
        parameter.setEmptyReplacer(emptyReplacer);
        parameter.setFileEncoding(fileEncoding);
        parameter.setWithTrim(withTrim);
        parameter.setTrailingDelimiter(trailingDelimiter);
        parameter.setSkipHeader(withHeader);
    }
}
