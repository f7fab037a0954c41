/*
 * Stand-in for the billing SDKs' native libraries (libdserv, libegamepay_dr2, libypiap,
 * libPrivateCrypto, libPrivateSsl), which TDActivity only loads: the Java stand-ins in stubs/sdk do
 * the SDKs' part, so each library built from this file holds nothing else.
 */
int ngtd_sdk_stand_in;
