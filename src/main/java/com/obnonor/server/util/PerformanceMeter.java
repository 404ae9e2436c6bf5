/*
 * Times named operations. start hands back a Token that is later passed to stop. Per-name counts,
 * minimum, maximum, average and total times can then be read, along with text or XML reports.
 */
package com.obnonor.server.util;

public interface PerformanceMeter
{
    Token start(String name);
    void stop(Token t);
    String getReport();
    String getReport(String indent);
    String getReportAsXml();
    String getReportAsXml(int indentLevel);
    String getReportAsXml(String indent);
    String getReportAsXml(String indent, int indentLevel);
    void remove(String name);
    void setEnabled(boolean enable);
    void reset();
    void clear();
    boolean isEnabled();
    String getName();
    void setName(String name);
    long getMax(String name);
    long getMin(String name);
    double getAverage(String name);
    long getCount(String name);
    long getTotalTime(String name);
}
