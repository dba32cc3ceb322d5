// Host platform stand-in: a column of a report.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
