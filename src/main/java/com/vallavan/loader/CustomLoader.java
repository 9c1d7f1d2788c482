package com.vallavan.loader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.AntClassLoader;

/**
 * Ant class loader that also defines a class straight from a class file's bytes. The types that
 * class refers to are found on the Ant path given to setClassPath.
 */
public class CustomLoader extends AntClassLoader {

    /**
     * The class name is read from the bytes themselves, so it need not be known beforehand.
     */
    public Class loadClass(InputStream is) throws IOException {
        byte[] classData;

        classData = is.readAllBytes();
        return defineClass(null, classData, 0, classData.length);
    }
}
