package com.solviza.android.services;

/**
 * Only the type of MainTabsActivity's unused locService field; nothing creates or starts it.
 */
public class SolvizaLocationService {
}
