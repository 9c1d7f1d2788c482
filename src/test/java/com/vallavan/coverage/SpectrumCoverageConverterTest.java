/*
 * Runs SpectrumCoverageConverter.main end to end on a small variant tree built in a temporary
 * folder, then checks the XML report it writes. Inputs and options reach the converter only
 * through system properties. run sets these before each call, and clearProperties removes them
 * after each test. The setup gives three per-test coverage files for one source file. That file's
 * feature-mapping comments and a mutant log decide the featureClass, featureLineNum and buggy
 * attributes the report is expected to carry. Each report is read back with jsoup and queried with
 * CSS selectors.
 */
package com.vallavan.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpectrumCoverageConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are set fresh by writeVariant before every test: coverageDir holds the per-test
     * coverage files, and output is where the converter is told to write its report.
     */
    private Path coverageDir;
    private File output;

    /**
     * Writes Email/variants/model_m_v1 with one source file, three coverage files t1..t3 and the
     * project's mutant log.
     */
    @Before
    public void writeVariant() throws Exception {
        Path project = tmp.newFolder("Email").toPath();
        Path variant = project.resolve("variants/model_m_v1");
        coverageDir = variant.resolve("coverage/passed");
        output = tmp.getRoot().toPath().resolve("out.xml").toFile();
        Files.createDirectories(coverageDir);
        Files.createDirectories(variant.resolve("src/com/x"));
        Files.writeString(variant.resolve("src/com/x/A.java"), String.join("\n",
                "package com.x;",
                "public class A {",
                "  //__feature_mapping__ [Base] [5:6]",
                "  void m() {",
                "    int a = 1;",
                "  }",
                "  //__feature_mapping__ [Sign] [2:2]",
                "  int b = 2;",
                "}"));
        writeCoverage("t1", 1, 5, 0);
        writeCoverage("t2", 0, 0, 3);
        writeCoverage("t3", 2, 1, 0);
        Files.writeString(project.resolve("Email.mutant.log"),
                "mutants\nBase.com.x.A.java:6:ROR\nSign.com.x.A.java:5:AOR\n");
    }

    private void writeCoverage(String test, int method, int stmt, int field) throws Exception {
        Files.writeString(coverageDir.resolve(test), String.format(String.join("\n",
                "<coverage><project name=\"p\"><metrics classes=\"1\"/><package name=\"com.x\">",
                "<file name=\"A.java\" path=\"/elsewhere/Email/variants/model_m_v1/src/com/x/A.java\">",
                "<class name=\"A\"><metrics methods=\"1\"/></class>",
                "<line num=\"4\" signature=\"m() : void\" complexity=\"1\" visibility=\"package\" count=\"%d\" type=\"method\"/>",
                "<line num=\"5\" count=\"%d\" type=\"stmt\"/>",
                "<line num=\"5\" truecount=\"1\" falsecount=\"0\" type=\"cond\"/>",
                "<line num=\"8\" count=\"%d\" type=\"stmt\"/>",
                "<metrics statements=\"2\"/></file></package></project></coverage>"), method, stmt, field));
    }

    @After
    public void clearProperties() {
        // System properties are global to the JVM, so without clearing them one test's selection
        // options would carry into the next.
        for (String key : new String[]{"coverage_dir", "output_path", "test_cases", "upper_bound", "random"}) {
            System.clearProperty(key);
        }
    }

    private Document run(String... properties) throws Exception {
        System.setProperty("coverage_dir", coverageDir.toString());
        System.setProperty("output_path", output.toString());
        // Extra arguments are read as alternating key and value pairs; an odd count would overrun
        // the array.
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        SpectrumCoverageConverter.main(new String[0]);
        // The XML parser keeps attribute names such as featureClass in their written case.
        return Jsoup.parse(Files.readString(output.toPath()), "", Parser.xmlParser());
    }

    private static Set<String> testNames(Document report) {
        return report.select("tests > test").stream().map(t -> t.attr("source")).collect(Collectors.toSet());
    }

    @Test
    public void reportCountsTestsPerLineMapsFeaturesAndMarksBuggyLines() throws Exception {
        Document report = run();

        assertEquals("3", report.selectFirst("tests").attr("count"));
        assertEquals(Set.of("t1", "t2", "t3"), testNames(report));
        assertTrue(report.select("line[type=cond], metrics, class").isEmpty());

        Element file = report.selectFirst("file");
        assertEquals("com/x/A.java", file.attr("path"));
        assertEquals("com.x.A", file.attr("name"));

        // Each row holds the line number, expected test count, featureClass, featureLineNum and
        // buggy. An empty string means the attribute is absent, since attr returns an empty string
        // for a missing attribute.
        String[][] expected = {
                {"4", "2", "Base.com.x.A", "5", ""},
                {"5", "2", "Base.com.x.A", "6", "true"},
                {"8", "1", "Sign.com.x.A", "2", ""}};
        assertEquals(expected.length, report.select("line").size());
        for (String[] line : expected) {
            Element element = report.selectFirst("line[num=" + line[0] + "]");
            assertEquals(line[1], element.attr("count"));
            assertEquals(line[2], element.attr("featureClass"));
            assertEquals(line[3], element.attr("featureLineNum"));
            assertEquals(line[4], element.attr("buggy"));
            assertFalse(element.hasAttr("signature") || element.hasAttr("complexity") || element.hasAttr("visibility"));
        }
    }

    @Test
    public void selectionKeepsNamedTestsAndCapsTheirNumber() throws Exception {
        assertEquals(Set.of("t1", "t3"), testNames(run("test_cases", "t1,t3")));

        // Properties persist between run calls within one test. test_cases is set to empty here to
        // undo the t1,t3 selection before capping at two, and the third run still sees that empty
        // value.
        Document capped = run("test_cases", "", "upper_bound", "2");
        assertEquals("2", capped.selectFirst("tests").attr("count"));
        assertEquals(2, testNames(capped).size());

        // With a negative bound and random selection on, the assertion accepts either two or three
        // of the three tests.
        int kept = testNames(run("upper_bound", "-1", "random", "true")).size();
        assertTrue(kept >= 2 && kept <= 3);
    }

    @Test
    public void missingCoverageDirIsReportedAndWritesNothing() throws Exception {
        String missing = coverageDir.resolve("absent").toString();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer so the converter's message can be checked, and
        // it is restored in finally even if an unexpected exception escapes.
        System.setOut(new PrintStream(printed, true));
        try {
            System.setProperty("coverage_dir", missing);
            System.setProperty("output_path", output.toString());
            SpectrumCoverageConverter.main(new String[0]);
            fail("a missing dir must fail the run");
        } catch (NoSuchFileException expected) {
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Invalid dir " + missing));
        // The missing directory must stop the run before any report file is created.
        assertFalse(output.exists());
    }
}
