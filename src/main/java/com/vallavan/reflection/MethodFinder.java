/*
 * An Ant task that loads each class file in its nested filesets through a CustomLoader built on
 * the task's classpath and lists every declared method as a test case. Each method gets an id
 * detected_test_N from one counter shared across all filesets, and its class and method entries
 * are appended to a buffer. After the scan, a testcases.list header naming all ids is prepended.
 * The buffer is then written as .testcases.properties beside the first class file, and that file's
 * absolute path is stored in the configured project property.
 */
package com.vallavan.reflection;

import com.vallavan.loader.CustomLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class MethodFinder extends Task {
    private String testCasesListFileProperty = null;
    private List<FileSet> filesets = new ArrayList<>();

    private Path classpath;

    public void setTestCasesListFileProperty(String testCasesListFileProperty) {
        this.testCasesListFileProperty = testCasesListFileProperty;
    }

    public void addFileset(FileSet fileset) {
        filesets.add(fileset);
    }

    public void setClasspath(Path classpath) {
        this.classpath = classpath;
    }

    /**
     * Creates the root Path on first use and returns a new nested element of it, so nested
     * classpath elements and a classpath reference all add to one Path.
     */
    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(getProject());
        }
        return classpath.createPath();
    }

    public void setClasspathRef(Reference reference) {
        createClasspath().setRefid(reference);
    }

    public void execute() throws BuildException {
        Project project;
        CustomLoader loader;
        StringBuilder outputData;
        // Atomic holders are used because the lambdas below must capture effectively final
        // variables while still updating the counter and the directory.
        AtomicInteger testCaseCounter;
        List<String> testCaseIds;
        AtomicReference<String> testCasesDir;
        File file;
        FileWriter fileWriter;
        String strTestCaseIds;

        project = getProject();
        loader = new CustomLoader();
        loader.setProject(project);
        loader.setClassPath(classpath);

        outputData = new StringBuilder();
        testCaseCounter = new AtomicInteger();
        testCaseIds = new ArrayList<>();
        testCasesDir = new AtomicReference<>();

        filesets.forEach(fileset -> fileset.forEach(resource -> {
            Class clazz;
            Method[] methods;
            String[] methodNameList;
            String clazzName;

            // The properties file is written next to the first class file found
            if (testCasesDir.get() == null)
                testCasesDir.set(new File(resource.toString()).getParent());

            try {
                InputStream is = resource.getInputStream();
                clazz = loader.loadClass(is);
            } catch (IOException e) {
                throw new BuildException("Couldn't load class [" + e.getMessage() + "], in [" + resource.getLocation().toString() + "]");
            }

            // getDeclaredMethods includes private and static methods but not inherited ones, and
            // returns them in no particular order, so an id can map to a different method across
            // runs.
            methods = clazz.getDeclaredMethods();
            methodNameList = Stream.of(methods).map(Method::getName).toArray(String[]::new);
            clazzName = clazz.getName();

            for (String methodName : methodNameList) {
                // With the counter at 0 and class a.B declaring method run, this appends
                // detected_test_0.class=a.B and detected_test_0.method=run; overloaded methods
                // each get their own id.
                String testCaseId = String.format("detected_test_%s", testCaseCounter.toString());
                outputData.append(String.format("%1$s.class=%2$s\n%1$s.method=%3$s\n",
                        testCaseId,
                        clazzName,
                        methodName));
                testCaseIds.add(testCaseId);
                testCaseCounter.getAndIncrement();
            }
        }));

        strTestCaseIds = String.format("testcases.list=%s\n", String.join(",", testCaseIds));
        // Inserting at index 0 puts the list line first, e.g.
        // testcases.list=detected_test_0,detected_test_1, since the full id list is only known
        // after every resource is read.
        outputData.insert(0, strTestCaseIds);
        // With no resources there is no directory to write to, so the build fails.
        if (testCasesDir.get() == null)
            throw new BuildException("No class files found in the filesets");
        file = Paths.get(testCasesDir.get(), ".testcases.properties").toFile();

        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(outputData.toString());
            fileWriter.close();
        } catch (IOException e) {
            throw new BuildException(e.getMessage());
        }

        getProject().setProperty(testCasesListFileProperty, file.getAbsolutePath());
    }
}
