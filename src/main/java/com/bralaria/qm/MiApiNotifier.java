package com.bralaria.qm;

/**
 * Callbacks given to PointsManager for point queries, spends and awards.
 */
public interface MiApiNotifier {

	// Called with the user's total points.
	public void getUpdatePoints(int points);
	
	// Called with the points awarded and the user's total points.
	public void getUpdatePoints(int amount, int totalMiPoints);
	
	// Called when getting or updating the points failed.
	public void getUpdatePointsFailed(String error);
}
