/* Stand-in for FMOD Ex's native library (libfmodex.so): the Java side only loads it. */
int fmodex_stand_in = 1;
