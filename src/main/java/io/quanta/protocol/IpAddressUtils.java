/*
 * Validates IPv4 dotted-quad strings for the protocol package.
 */
package io.quanta.protocol;

public class IpAddressUtils {

  // an IPv4 dotted quad: four decimal parts, each 0..255
  public static boolean isValidAddress(String address) {
    if (address == null) { return false; }
    // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and fails.
    String[] parts = address.split("\\.", -1);
    if (parts.length != 4) { return false; }
    for (String part : parts) {
      if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) { return false; }
    }
    return true;
  }
}
