/*
 * Writes a string to a file path, replacing any existing contents, and returns the file's absolute
 * path.
 */
package com.vallavan.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileWriterHelper {
    public static String writeString(String outputFilePath, String content) throws IOException {
        File file;
        FileWriter fileWriter;

        file = new File(outputFilePath);
        // FileWriter truncates any existing file and uses the platform default charset.
        fileWriter = new FileWriter(file);
        fileWriter.write(content);
        fileWriter.close();

        return file.getAbsolutePath();
    }
}
