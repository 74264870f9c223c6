/*
 * Holds integer identifiers for XML resources, such as sharing file paths, badge layouts, network
 * security settings and preferences, numbered from 0x7f150000 upward in alphabetical order of
 * name.
 */
package org.welverio.MyChart;

public final class R$xml {
  public static final int image_share_filepaths = 0x7f150000;

  public static final int standalone_badge = 0x7f150001;

  public static final int standalone_badge_gravity_bottom_end = 0x7f150002;

  public static final int standalone_badge_gravity_bottom_start = 0x7f150003;

  public static final int standalone_badge_gravity_top_start = 0x7f150004;

  public static final int standalone_badge_offset = 0x7f150005;

  public static final int wp_network_security_config = 0x7f150006;

  public static final int wp_preferences = 0x7f150007;

  public static final int wp_provider_paths = 0x7f150008;

  /**
   * The private constructor stops instances from being made.
   */
  private R$xml() {}
}
