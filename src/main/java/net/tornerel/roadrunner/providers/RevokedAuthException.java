package net.tornerel.roadrunner.providers;

/**
 * The site no longer accepts the access that a profile holds for it.
 */
public class RevokedAuthException extends Exception {
}
