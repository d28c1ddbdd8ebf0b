/*
 * One page of report summaries, with the total page count and the current page number.
 */
package com.dalvatix.minecraft.model;

import java.util.List;

public record ReportsResponse(
	List<ReportSummary> reports,
	int totalPages,
	int currentPage
)
{
}
