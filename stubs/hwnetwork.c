/*
 * Plain stand-in for the native network library "hwnetwork" that VoipAndroid loads before the
 * engine. The library's Java code calls none of its functions, so it holds nothing; the real one
 * is outside code that can't be had here.
 */
