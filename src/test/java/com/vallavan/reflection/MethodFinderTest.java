/*
 * Compiles small classes with the system Java compiler into temporary folders, then runs the
 * MethodFinder Ant task on them through a build file parsed at runtime. The test checks that the
 * task writes a properties file listing each declared method as a detected_test entry. It also
 * checks that the task publishes that file's path through the property named in the build file.
 */
package com.vallavan.reflection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.tools.ToolProvider;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MethodFinderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void compile(File source, String code, String... options) throws Exception {
        Files.writeString(source.toPath(), code);
        // Options come first and the source path last.
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = source.getPath();
        // The system compiler returns 0 on success, so any compile error fails the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    @Test
    public void listsDeclaredMethodsOfEveryClassAsTestCases() throws Exception {
        File sources = tmp.newFolder("src");
        File lib = tmp.newFolder("lib");
        File classes = tmp.newFolder("classes");
        // Helper lies only on the task's classpath; ATest's method types need it.
        compile(new File(sources, "Helper.java"), "package h; public class Helper {}", "-d", lib.getPath());
        compile(new File(sources, "ATest.java"),
                "public class ATest { public h.Helper one() { return null; } void two(h.Helper h) {} }",
                "-cp", lib.getPath(), "-d", classes.getPath());
        compile(new File(sources, "BTest.java"), "public class BTest { static void three() {} }",
                "-d", classes.getPath());

        File buildFile = tmp.newFile("build.xml");
        Files.writeString(buildFile.toPath(), String.join("\n",
                "<project name=\"find\" default=\"find\">",
                "  <taskdef name=\"findtests\" classname=\"com.vallavan.reflection.MethodFinder\"/>",
                "  <target name=\"find\">",
                "    <findtests testCasesListFileProperty=\"testcases.file\">",
                "      <fileset dir=\"${classes}\" includes=\"*.class\"/>",
                "      <classpath><pathelement location=\"${lib}\"/></classpath>",
                "    </findtests>",
                "  </target>",
                "</project>"));
        Project project = new Project();
        project.setUserProperty("classes", classes.getPath());
        project.setUserProperty("lib", lib.getPath());
        // init loads Ant's default task and type definitions, such as fileset. The user properties
        // are set beforehand so ${classes} and ${lib} in the build file resolve to the temporary
        // folders.
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("find");

        // The list is expected beside the scanned classes, and the property must hold its absolute
        // path.
        File list = new File(classes, ".testcases.properties");
        assertEquals(list.getAbsolutePath(), project.getProperty("testcases.file"));
        Properties testCases = new Properties();
        try (FileReader reader = new FileReader(list)) {
            testCases.load(reader);
        }
        assertEquals("detected_test_0,detected_test_1,detected_test_2", testCases.getProperty("testcases.list"));
        // Entries are compared as a set so the test does not rely on the order in which they are
        // numbered. Package-private and static methods are expected as well as public ones.
        Set<String> found = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            found.add(testCases.getProperty("detected_test_" + i + ".class") + "."
                    + testCases.getProperty("detected_test_" + i + ".method"));
        }
        assertEquals(Set.of("ATest.one", "ATest.two", "BTest.three"), found);
    }
}
