/*
 * Holds one buggy line from the mutant log as a feature class name and a line number, both
 * strings.
 */
package com.vallavan.coverage;

public class BuggyStatement {
    String featureClass;
    String featureLineNumber;

    public BuggyStatement(String featureClass, String featureLineNumber) {
        this.featureClass = featureClass;
        this.featureLineNumber = featureLineNumber;
    }
}
