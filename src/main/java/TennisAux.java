/**
 * This class has no members and cannot be subclassed.
 */
final class TennisAux {}
