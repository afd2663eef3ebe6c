/*
 * Stand-in for Snowboy's native library: ViscuitService's companion loads
 * "snowboy-detect-android" on Arm. The detector itself is the Kotlin stand-in
 * ai.kitt.snowboy.SnowboyDetect, so this library holds nothing.
 */
void snowboy_detect_android_stub(void) {}
