/*
 * Stand-in of the host platform: the root entity of a report.
 */
package kd.bos.metadata.report;

public interface IReportEntity {
}
