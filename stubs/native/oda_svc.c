/*
 * STAND-IN for the native library oda_svc, which RemoteControlSessionService loads and which
 * cannot be had here. The Java side declares no native method, so the library exports nothing:
 * it only has to load. Built by the Maven build with gcc into target/native/liboda_svc.so.
 */
typedef int oda_svc_stand_in;
