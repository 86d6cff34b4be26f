/*
 * Stand-in for the JUCE audio framework library (libjuce_native) that the native engine links against.
 * The engine stand-in (cross_native.c) needs nothing from it; it only has to exist and load.
 */
int juce_native_stand_in;
