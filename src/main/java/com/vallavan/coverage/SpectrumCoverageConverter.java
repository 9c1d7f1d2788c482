/*
 * Merges a directory of per-test XML coverage files into one spectrum report that records, for
 * each covered line, how many of the chosen tests executed it. calculateStmtCoverage picks the
 * test files, keeps a clone of the first as convertedDoc and fills
 * stmtAppearInTestsCounterContainer by line position. buildSpectrumCoverageReport then edits
 * convertedDoc in place: it lists the tests, prunes tags, writes the tallies back, tags lines with
 * feature data read from //__feature_mapping__ markers in the source, and flags lines named in the
 * mutant log as buggy. Source and log paths are both derived from the part of coverageDir before
 * /variants/.
 */
package com.vallavan.coverage;

import com.vallavan.file.FileWriterHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class SpectrumCoverageConverter {

    private final static String XML_TAG_FILE = "file";
    private final static String XML_TAG_COVERAGE = "coverage";
    private final static String XML_TAG_TESTS = "tests";
    private final static String XML_TAG_TEST = "test";
    private final static String XML_TAG_LINE = "line";
    private final static String XML_TAG_METRICS = "metrics";
    private final static String XML_TAG_CLASS = "class";

    private final static String XML_ATTR_COUNT = "count";
    private final static String XML_ATTR_NUM = "num";
    private final static String XML_ATTR_COMPLEXITY = "complexity";
    private final static String XML_ATTR_SIGNATURE = "signature";
    private final static String XML_ATTR_VISIBILITY = "visibility";

    private final static String XML_ATTR_FEATURE_CLASS = "featureClass";
    private final static String XML_ATTR_FEATURE_LINE_NUM = "featureLineNum";
    private final static String XML_ATTR_BUGGY = "buggy";

    /**
     * Selects only line elements that carry a count attribute. The counting pass and the rewrite
     * pass both walk lines through this selector in document order.
     */
    private final static String XML_COV_LINE_SELECTOR = String.format("%s[%s]", XML_TAG_LINE, XML_ATTR_COUNT);
    /**
     * The doubled %% survives this first format as %s. It is filled later with a line number,
     * giving for example line[count][num=12].
     */
    private final static String XML_COV_LINE_WITH_NUM_SELECTOR = String.format("%s[%s][%s=%%s]",
            XML_TAG_LINE, XML_ATTR_COUNT, XML_ATTR_NUM);
    /**
     * Filled with a feature class and a feature line number, giving for example
     * line[count][featureClass=F.a.B][featureLineNum=7].
     */
    private final static String XML_COV_LINE_WITH_FEATURE_LINE_SELECTOR = String.format("%s[%s][%s=%%s][%s=%%s]",
            XML_TAG_LINE, XML_ATTR_COUNT, XML_ATTR_FEATURE_CLASS, XML_ATTR_FEATURE_LINE_NUM);

    private final static String XML_COND_LINE_SELECTOR = String.format("%s[type=cond]", XML_TAG_LINE);
    private final static String XML_METHOD_LINE_SELECTOR = String.format("%s[type=method]", XML_TAG_LINE);

    /**
     * Takes the last path segment after a slash, which is compared with the entries of
     * specificTests.
     */
    Pattern testNamePattern = Pattern.compile("(?<=\\/)[^\\/]+$");
    /**
     * Group 1 is the path below the src folder of a model_m_ directory, so
     * .../model_m_x/src/a/b/C.java gives a/b/C.java.
     */
    private Pattern javaFilePathPattern = Pattern.compile("^.+model_m_[^//]+/src/(.+.java)$");
    private String featureMappingPrefix = "//__feature_mapping__";

    /**
     * Matches a marker such as //__feature_mapping__ [F] [5:7] at the end of a line, capturing the
     * feature name and the begin and end numbers.
     */
    private Pattern featureMappingPattern = Pattern.compile(String.format("%s \\[(?<feature>[^]]+)\\] " +
                    "\\[(?<beginLine>\\d+):(?<endLine>\\d+)\\]$",
            featureMappingPrefix));

    private String coverageDir;
    private String outputPath;
    private boolean randomRemoval = false;
    /**
     * A value of zero or below leaves the number of tests uncapped.
     */
    private int upperBoundTestCount = -1;
    /**
     * When empty, every coverage file is used; otherwise only files whose names are in the set.
     */
    private HashSet<String> specificTests;

    /**
     * For each count-bearing line of the first coverage file, the number of tests that ran it at
     * least once; index j is the j-th such line in document order.
     */
    private int[] stmtAppearInTestsCounterContainer;
    private List<Path> filePaths;

    private Document convertedDoc;
    /**
     * Options come from the system properties random, upper_bound, test_cases (a comma list),
     * coverage_dir and output_path.
     */
    public static void main (String[] args) throws Exception {
        SpectrumCoverageConverter converter = new SpectrumCoverageConverter();
        boolean randomRemovalOption = Boolean.parseBoolean(System.getProperty("random",
                "false"));
        int upperBoundTestCount = Integer.parseInt(System.getProperty("upper_bound", "-1"));
        String specificTestSelection = System.getProperty("test_cases", "");
        String coverageDirOption = System.getProperty("coverage_dir", "/Users/sampleuser/Desktop/Software_Analysis/configurable_system/dataset/4wise-Email-FH-JML/_MultipleBugs_.NOB_1.ID_135/variants/model_m_ca4_0004/coverage/passed");
        String outputPathOption = System.getProperty("output_path", "/Users/sampleuser/Desktop/Software_Analysis/configurable_system/dataset/4wise-Email-FH-JML/_MultipleBugs_.NOB_1.ID_135/variants/model_m_ca4_0004/coverage/20201226_104640__spectrum_passed_coverage.xml");

        // Every setter runs before execute, because discovery reads specificTests and the other
        // fields.
        converter.setRandomRemoval(randomRemovalOption);
        converter.setSpecificTests(specificTestSelection);
        converter.setUpperBoundTestCount(upperBoundTestCount);
        converter.setCoverageDir(coverageDirOption);
        converter.setOutputPath(outputPathOption);

        converter.execute();
    }

    public void setCoverageDir(String coverageDir) {
        this.coverageDir = coverageDir;
    }

    /**
     * Splitting an empty string yields one empty entry, which is removed so that no filter
     * applies; "a,,b" likewise leaves {a, b}.
     */
    public void setSpecificTests(String specificTestSelection) {
        this.specificTests = new HashSet<>(Arrays.asList(specificTestSelection.split(",")));
        this.specificTests.remove("");
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setRandomRemoval(boolean randomRemoval) {
        this.randomRemoval = randomRemoval;
    }

    public void setUpperBoundTestCount(int upperBoundTestCount) {
        this.upperBoundTestCount = upperBoundTestCount;
    }

    /**
     * A missing file is reported as an invalid dir. Every exception propagates, so a failed run
     * does not exit as a success. With no coverage files convertedDoc stays null, and the
     * report step fails.
     */
    public void execute() throws Exception {
        try {
            calculateStmtCoverage();
            buildSpectrumCoverageReport();
        } catch (NoSuchFileException e) {
            System.out.println(e);
            System.out.println(String.format("Invalid dir %s", coverageDir));
            throw e;
        }
    }

    /**
     * The order matters. Pruning runs before the tallies are written back, and feature attributes
     * must exist before buggy lines are looked up by them.
     */
    private void buildSpectrumCoverageReport() throws Exception {
        markAggregatedFilesToOutput();
        removeRedundantXMLTag();
        aggregateSpectrumCoverageLineCount();
        mappingLineNumberToFeature();
        markBuggyStatementsFromMutantLog();
        writeDataToOutputFile();
    }

    private void writeDataToOutputFile() throws IOException {
        FileWriterHelper.writeString(outputPath, convertedDoc.toString());
    }

    /**
     * Rewrites each file element's path to the part below src and sets its name to the dotted
     * class name. It then scans that source file for feature markers and stamps the coverage lines
     * that follow each marker.
     */
    private void mappingLineNumberToFeature() throws Exception {
        Elements fileElements = convertedDoc.select(XML_TAG_FILE);
        for (Element file : fileElements) {
            String javaFilePath = file.attr("path");
            String relativeJavaFilePath = extractRelativePathFromJavaFilePath(javaFilePath);
            file.attr("path", relativeJavaFilePath);

            String className = convertRelativeJavaFilePathToClass(relativeJavaFilePath);
            file.attr("name", className);

            // The source is read from the local dataset, not from the path recorded in the
            // coverage file.
            try (Stream<String> stream = Files.lines(Paths.get(getRepairedSourceCodePath(javaFilePath)))) {
                String[] javaLines = stream.toArray(String[]::new);
                for (int i = 0; i < javaLines.length; i++) {
                    String javaLine = javaLines[i];
                    Matcher matcher = featureMappingPattern.matcher(javaLine);

                    if (matcher.find()) {

                        // This is the marker's own 1-based line number; the mapped lines start
                        // directly below it.
                        int featureMappingLineNumber = i + 1;
                        String feature = matcher.group("feature");

                        int beginLine;
                        int endLine;

                        try {
                            // Both groups are digits, so parsing can fail only when a number
                            // overflows int.
                            beginLine = Integer.parseInt(matcher.group("beginLine")) - 1;
                            endLine = Integer.parseInt(matcher.group("endLine"));
                            // Checked only when assertions are enabled. An AssertionError is not
                            // an Exception, so the catch below does not wrap it.
                            assert (beginLine >= 0 && endLine > 0 && beginLine <= endLine);
                        } catch (Exception parseException) {
                            throw new Exception(String.format("Invalid feature line number mapping\n%s\n[%s]",
                                    javaLine, javaFilePath));
                        }

                        int featureLineCounter = beginLine;
                        String featureClassName = String.format("%s.%s", feature, className);

                        while (featureLineCounter < endLine) {
                            featureLineCounter++;

                            Elements currentCoverageLines = file.select(String.format(XML_COV_LINE_WITH_NUM_SELECTOR,
                                    featureMappingLineNumber + featureLineCounter - beginLine));

                            // Source lines without coverage data are skipped.
                            if (currentCoverageLines != null && currentCoverageLines.size() > 0) {
                                currentCoverageLines.attr(XML_ATTR_FEATURE_CLASS, featureClassName);
                                currentCoverageLines.attr(XML_ATTR_FEATURE_LINE_NUM, String.valueOf(featureLineCounter));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a tests element holding the number of chosen files, with one test child per file name.
     * Prepending each child reverses their order, so the last chosen file comes first.
     */
    private void markAggregatedFilesToOutput() {
        Element coverageElements = convertedDoc.select(XML_TAG_COVERAGE).first();
        Element testsElement = coverageElements.prependElement(XML_TAG_TESTS);
        testsElement.attr(XML_ATTR_COUNT, String.valueOf(filePaths.size()));
        for (int i = 0; i <= filePaths.size() - 1; i++) {
            String testFileElementStr = String.format("<%s source=\"%s\"/>",
                   XML_TAG_TEST, filePaths.get(i).toFile().getName());
            testsElement.prepend(testFileElementStr);
        }
    }

    /**
     * Removes condition lines, metrics and class elements, then any file element left with no
     * children.
     */
    private void removeRedundantXMLTag() {
        convertedDoc
                .select(String.format("%s,%s,%s", XML_COND_LINE_SELECTOR, XML_TAG_METRICS, XML_TAG_CLASS))
                .remove();
        for (Element element : convertedDoc.select(XML_TAG_FILE)) {
            if (element.childrenSize() <= 0) {
                element.remove();
            }
        }
    }

    /**
     * Sets each remaining count-bearing line's count to the counter at the same position i. It
     * also strips the complexity, signature and visibility attributes.
     */
    private void aggregateSpectrumCoverageLineCount() {
        Elements lines = convertedDoc.select(XML_COV_LINE_SELECTOR);
        for (int i = 0; i < lines.size(); i++) {
            Element line = lines.get(i);
            line.attr(XML_ATTR_COUNT, String.valueOf(stmtAppearInTestsCounterContainer[i]));
            if (line.hasAttr(XML_ATTR_COMPLEXITY)) {
                line.removeAttr(XML_ATTR_COMPLEXITY);
            }
            if (line.hasAttr(XML_ATTR_SIGNATURE)) {
                line.removeAttr(XML_ATTR_SIGNATURE);
            }
            if (line.hasAttr(XML_ATTR_VISIBILITY)) {
                line.removeAttr(XML_ATTR_VISIBILITY);
            }
        }
    }

    private String extractRelativePathFromJavaFilePath(String javaFilePath) {
        Matcher matcher = javaFilePathPattern.matcher(javaFilePath);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Thrown when the path has no model_m_ directory followed by src.
        throw new InvalidPathException(javaFilePath, "Can't extract class name from java file path");
    }

    private String convertRelativeJavaFilePathToClass(String relativeJavaFilePath) {
        // a/b/C.java becomes a.b.C; only a trailing .java is removed.
        return relativeJavaFilePath.replace("/", ".").replaceFirst("\\.java$", "");
    }

    private String getTestNameFromCoverageFilePath(String filePath) {
        Matcher matcher = testNamePattern.matcher(filePath);
        if (matcher.find()) {
            return matcher.group();
        }
        // A path with no segment after a slash yields "_", so it passes the filter only if "_" was
        // listed.
        return "_";
    }

    /**
     * Lists the coverage directory, keeps the selected tests, shuffles them, caps their number and
     * may drop a random number more. Because of the shuffle, the chosen subset can differ between
     * runs.
     */
    public void discoverFilePaths() throws IOException {
        List<Path> filePaths;
        try (Stream<Path> files = Files.list(new File(coverageDir).toPath())) {
            filePaths = files.collect(Collectors.toList());
        }

        if (specificTests.size() > 0) {
            filePaths = filePaths.stream().filter(filePath -> {
                return specificTests.contains(getTestNameFromCoverageFilePath(filePath.toString()));
            }).collect(Collectors.toList());
        }

        Collections.shuffle(filePaths);

        int totalFileCount = filePaths.size();
        if (upperBoundTestCount > 0 && upperBoundTestCount < totalFileCount) {
            totalFileCount = upperBoundTestCount;
        }

        // With 5 files, maxIgnoredFileCount is 4 and ignoredFileCount falls between 0 and 3, so 2
        // to 5 files stay. With 1 file, that file stays.
        if (randomRemoval) {
            int maxIgnoredFileCount = totalFileCount - 1;
            int ignoredFileCount = (int) Math.floor(Math.random() * maxIgnoredFileCount);
            filePaths = filePaths.subList(0, totalFileCount - ignoredFileCount);
        } else {
            filePaths = filePaths.subList(0, totalFileCount);
        }

        this.filePaths = filePaths;
    }

    /**
     * Tallies are matched by index, so every coverage file must list the same count-bearing lines
     * in the same order as the first.
     */
    private void calculateStmtCoverage() throws IOException {
        discoverFilePaths();

        for (int i = 0; i <= filePaths.size() - 1; i++) {
            Document doc = parseXMLDoc(filePaths.get(i));
            Elements lines = doc.select(XML_COV_LINE_SELECTOR);

            if (i == 0) {
                // The first file sizes the counter array, and its clone becomes the report that
                // every later step edits.
                initConverter(doc.clone(), lines.size());
            }

            for (int j = 0; j <= lines.size() - 1; j++) {
                Element line = lines.get(j);
                // A count that is not an integer throws NumberFormatException. Only counts above
                // zero add to the line's tally.
                int executedCount = Integer.parseInt(line.attr(XML_ATTR_COUNT));
                if (executedCount > 0) {
                    stmtAppearInTestsCounterContainer[j]++;
                }
            }
        }
    }

    private Document parseXMLDoc(Path filePath) throws IOException {
        File file = filePath.toFile();
        try (FileInputStream fis = new FileInputStream(file)) {
            // The null charset lets Jsoup detect the encoding, and the XML parser keeps the tags
            // as written instead of reshaping them as HTML.
            return Jsoup.parse(fis, null, "", Parser.xmlParser());
        }
    }

    private void initConverter(Document doc, int lineCount) {
        stmtAppearInTestsCounterContainer = new int[lineCount];
        convertedDoc = doc;
    }

    /**
     * Keeps the recorded path from /variants/ onward and prefixes the part of coverageDir before
     * /variants/. For example, /old/P/variants/v/src/C.java with coverageDir
     * /data/P/variants/v/coverage/passed gives /data/P/variants/v/src/C.java. Both strings must
     * contain /variants/, or substring throws.
     */
    private String getRepairedSourceCodePath(String inputSourcePath) {
        String variantSourceCodeRelativePath = inputSourcePath.substring(inputSourcePath.indexOf("/variants/"));
        String localBaseDir = coverageDir.substring(0, coverageDir.indexOf("/variants/"));
        return Paths.get(localBaseDir, variantSourceCodeRelativePath).toString();
    }

    /**
     * Reads a feature class and line number from each mutant log line. It marks only the first
     * coverage line whose feature attributes match both; entries that match no line are ignored.
     */
    private void markBuggyStatementsFromMutantLog() throws IOException {
        ArrayList<BuggyStatement> buggyStatements = new ArrayList<>();

        String mutantLogPath = getMutantLogPath();

        try (Stream<String> lines = Files.lines(Paths.get(mutantLogPath))) {
            lines.forEach(line -> {
               // Splits into at most three fields, so colons in the third field are kept; for
               // example, F.a.B.java:42:rest gives F.a.B.java and 42.
               String[] splitLine = line.split(":", 3);

               int endFeatureClassIndex = splitLine[0].lastIndexOf(".");

               // Entries whose first field has no dot at index 9 or later are skipped, including
               // entries with no dot at all.
               if (endFeatureClassIndex < 9) {
                   return;
               }

               // Cutting at the last dot drops the file extension, leaving F.a.B, the same form as
               // the featureClass attribute.
               String buggyFeatureClass = splitLine[0].substring(0, endFeatureClassIndex);
               String buggyLineNumber = splitLine[1];

               buggyStatements.add(new BuggyStatement(buggyFeatureClass, buggyLineNumber));
            });
        }

        for (BuggyStatement bs :
                buggyStatements) {
            Element buggyLineElement = convertedDoc.select(String.format(XML_COV_LINE_WITH_FEATURE_LINE_SELECTOR,
                    bs.featureClass, bs.featureLineNumber)).first();

            if (buggyLineElement != null) {
                buggyLineElement.attr(XML_ATTR_BUGGY, "true");
            }
        }
    }

    /**
     * With coverageDir /data/P/variants/v/coverage/passed, this gives /data/P/P.mutant.log.
     */
    private String getMutantLogPath() {
        String mutatedProjectDir = coverageDir.substring(0, coverageDir.indexOf("/variants/"));
        String mutatedProjectName = mutatedProjectDir.substring(mutatedProjectDir.lastIndexOf("/") + 1);
        String mutantLogFileName = String.format("%s.mutant.log", mutatedProjectName);
        return Paths.get(mutatedProjectDir, mutantLogFileName).toString();
    }
}
