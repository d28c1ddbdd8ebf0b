package com.dalvatix.minecraft.model;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Bundles of report summaries for one offender name; highRisk is derived only from the report
 * count.
 */
public record BundleSummary(
	String target,
	int reportCount,
	int uniqueReporters,
	String lastCategory,
	String lastReportedAt,
	boolean highRisk
)
{
	private static final int HIGH_RISK_THRESHOLD = 5;

	/**
	 * Groups a flat list of report summaries by offender username, computing per-player bundle statistics.
	 * <p>
	 * This is pure Java stream operations — no platform dependency.
	 *
	 * @param reports flat list of report summary models
	 * @return list of bundle summaries sorted by report count descending
	 */
	public static List<BundleSummary> fromReportSummaries(List<ReportSummary> reports)
	{
		// Grouping is case-sensitive, so "Steve" and "steve" form separate bundles. A null
		// username throws.
		Map<String, List<ReportSummary>> grouped = reports.stream()
			.collect(Collectors.groupingBy(ReportSummary::offenderUsername));

		return grouped.entrySet().stream()
			.map(entry ->
			{
				String target = entry.getKey();
				// Every group holds at least one report, so orElseThrow below never throws.
				// createdAt is compared as text, which follows time order only when all values
				// share one ISO format.
				List<ReportSummary> group = entry.getValue();

				// Most recent report by createdAt
				ReportSummary latest = group.stream()
					.max(Comparator.comparing(ReportSummary::createdAt))
					.orElseThrow();

				int count = group.size();
				// Reporter IDs of zero or below are not counted. Example: IDs 3, 3, 0, 7 give
				// count 4 and uniqueReporters 2.
				int uniqueReporters = (int) group.stream()
					.map(ReportSummary::reporterId)
					.filter(rid -> rid > 0)
					.distinct()
					.count();

				// Example: 5 reports reach HIGH_RISK_THRESHOLD and set highRisk; 4 do not. Ties in
				// reportCount have no defined order.
				return new BundleSummary(
					target,
					count,
					uniqueReporters,
					latest.category(),
					latest.createdAt(),
					count >= HIGH_RISK_THRESHOLD
				);
			})
			.sorted(Comparator.comparingInt(BundleSummary::reportCount).reversed())
			.toList();
	}
}
