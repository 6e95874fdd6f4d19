package app.session

/**
 * Result of the access check: EmptyState (access granted), ErrorState or TrialExpiredState.
 */
abstract class AccessState
