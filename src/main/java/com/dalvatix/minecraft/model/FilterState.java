package com.dalvatix.minecraft.model;

/**
 * Immutable. Changing the page or the filter means building a new instance.
 */
public record FilterState(
	String statusFilter,
	int currentPage,
	boolean archivedView
)
{
	/**
	 * Two-arg constructor that delegates with {@code archivedView = false}.
	 */
	public FilterState(String statusFilter, int currentPage)
	{
		this(statusFilter, currentPage, false);
	}
}
