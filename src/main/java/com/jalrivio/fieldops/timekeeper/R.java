package com.jalrivio.fieldops.timekeeper;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int tk_amber=0x7f05031b;
    public static int tk_amber_border=0x7f05031c;
    public static int tk_blade=0x7f05031d;
    public static int tk_border=0x7f05031e;
    public static int tk_brand=0x7f05031f;
    public static int tk_brand_dark=0x7f050320;
    public static int tk_break=0x7f050321;
    public static int tk_card_bg=0x7f050322;
    public static int tk_card_border=0x7f050323;
    public static int tk_clock=0x7f050324;
    public static int tk_door_in=0x7f050325;
    public static int tk_door_out=0x7f050326;
    public static int tk_edge=0x7f050327;
    public static int tk_green=0x7f050328;
    public static int tk_grey=0x7f050329;
    public static int tk_ground=0x7f05032a;
    public static int tk_hero_bg=0x7f05032b;
    public static int tk_hold=0x7f05032c;
    public static int tk_hotel=0x7f05032d;
    public static int tk_muted=0x7f05032e;
    public static int tk_nacelle=0x7f05032f;
    public static int tk_red=0x7f050330;
    public static int tk_red_border=0x7f050331;
    public static int tk_remaining=0x7f050332;
    public static int tk_text=0x7f050333;
    public static int tk_tower=0x7f050334;
  }
  public static final class drawable {
    private drawable() {}
    public static int tk_ic_small=0x7f07010e;
  }
}
