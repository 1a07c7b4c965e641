package com.solbelix.vex2014;

// Permission constant for receiving GCM messages
public final class Manifest {
	public static final class permission {
		 public static final String C2D_MESSAGE = "com.solbelix.vex2014.permission.C2D_MESSAGE";
	}
}
