/*
 * MakeAssets: writes every file of src/main/res/raw for TileLand, all placeholders drawn here.
 *   - tileland_img.bin, tileland_spr.bin, tileland_ani.bin, tileland_fon.bin: the texture, sprite,
 *     animation and font libraries, in the formats read by com.mivirix.lib.TextureLib, SpriteLib,
 *     AnimationLib and FontLib (big-endian, zero-terminated UTF-8 names, version 100);
 *   - the 72 textures NAME.bin (int format 0 = RGB565 for *_op, 1 = RGBA4444 otherwise, width,
 *     height, pot width, pot height, then 16-bit little-endian pixels, top row first). Each sprite
 *     maps onto a small block of texels (GL_NEAREST scales it up) holding one plain shape;
 *   - font_small/medium/big glyph atlases rendered from DejaVu Sans (Debian fonts-dejavu-core);
 *   - the 28 sounds NAME.wav: short synthesised tones, 8-bit mono PCM at 8 kHz.
 * JDK only. Run by hand from the repository root:   java tools/MakeAssets.java
 * The names must match R.raw (src/main/java/com/mivirix/tileland/full/R.java) and the names the
 * game loads (see the tileland/*.java classes); no other file may be put into res/raw.
 */
import java.awt.*;
import java.awt.font.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;

/**
 * Builds every asset in memory first, then writes it: art() and font() fill TEX, SPR, ANI and FON;
 * main then packs each texture, which sets every block's x, y and the POT entry; and only after
 * that can libraries() write the UV rectangles. Calling libraries() before texture() would write
 * zero offsets and fail on the missing POT entries.
 */
public class MakeAssets {
  /**
   * Relative to the working directory, and joined to file names by plain concatenation, so it must
   * keep its trailing slash.
   */
  static final String OUT = "src/main/res/raw/";
  static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
  /**
   * The order matters: STAGE_RGB is read by the same index, index s < 7 picks the light board
   * style, and the laugh sound pitch rises with the index.
   */
  static final String[] STAGES = {"flowers", "candies", "cards", "fruits", "numbers", "sports",
      "colors", "tools", "space", "witchery"};
  static final int[] STAGE_RGB = {0xFF40B040, 0xFFFF60B0, 0xFFD02030, 0xFFFF9020, 0xFF3070E0,
      0xFF20A0A0, 0xFFA040E0, 0xFF8090A0, 0xFF304090, 0xFF602080};
  // The nine tile faces of every stage: nine clearly different colours.
  static final int[] FACE = {0xFFFF2020, 0xFFFF9900, 0xFFFFEE00, 0xFF22CC22, 0xFF00DDFF,
      0xFF2244FF, 0xFFAA33FF, 0xFFFF66CC, 0xFFFFFFFF};
  /**
   * ARGB values; a top byte of zero means fully transparent.
   */
  static final int W = 0xFFFFFFFF, K = 0xFF000000, BOY = 0xFF3060FF, GIRL = 0xFFFF50A0,
      FRAME = 0xFF707888, PANEL = 0xFF202030;

  interface Sh { boolean in(double x, double y); }   // x, y in -1..1, y down
  interface Pat { int at(double x, double y); }      // ARGB at a texel centre
  interface PatI { int at(int i, int j); }           // ARGB of texel (i, j)
  /**
   * px is row-major, w * h texels. x and y stay zero until shelf(..., true) places the block, and
   * they point past the 1-texel border.
   */
  static class Blk { int w, h, x, y; int[] px; }     // x, y: place in the texture
  /**
   * w and h are the on-screen size written to the library; they are independent of the block's
   * texel size, which is usually far smaller.
   */
  static class Spr { String name, tex; int w, h; Blk b; }
  /**
   * cp and g are parallel lists: g.get(k) is the glyph of code point cp.get(k).
   */
  static class Fnt { String name; int lh, base, space; List<Integer> cp = new ArrayList<>(); List<Blk> g = new ArrayList<>(); }

  /**
   * Insertion order fixes each texture's index in tileland_img.bin and the order the textures are
   * packed in.
   */
  static final Map<String, List<Blk>> TEX = new LinkedHashMap<>();
  /**
   * Padded power-of-two width and height of each packed texture, filled by texture() and read by
   * libraries() to turn texel positions into UVs.
   */
  static final Map<String, int[]> POT = new HashMap<>();
  static final List<Spr> SPR = new ArrayList<>();
  static final List<Object[]> ANI = new ArrayList<>();
  static final List<Fnt> FON = new ArrayList<>();

  // ---- shapes and blocks
  static final Sh DISC = (x, y) -> x * x + y * y < .8,
    BOX = (x, y) -> Math.abs(x) < .78 && Math.abs(y) < .78,
    DIAM = (x, y) -> Math.abs(x) + Math.abs(y) < .95,
    TRI = (x, y) -> y < .8 && Math.abs(x) < (y + .9) * .53,
    STAR = (x, y) -> { double a = Math.atan2(x, -y) * 2.5 / Math.PI; a -= Math.floor(a);
      // The angle from straight up is spread over five equal sectors, and a is the position inside
      // one sector. The radius limit is .95 at a sector edge (a tip) and .4 in its middle (a
      // notch); at x = 0, y = -1, a = 0, so a tip points up.
      return Math.hypot(x, y) < .4 + .55 * Math.abs(2 * a - 1); },
    GEAR = (x, y) -> { double r = Math.hypot(x, y);
      // A ring from radius .25 to .65, plus four teeth out to .95 along the two axes, each .44
      // wide.
      return r > .25 && (r < .65 || r < .95 && (Math.abs(x) < .22 || Math.abs(y) < .22)); };
  /**
   * Coordinates are multiplied, so a factor above 1 shrinks the shape on that axis. sc(DISC, 1,
   * 1.5) reaches y only to about .6 instead of about .89.
   */
  static Sh sc(Sh s, double kx, double ky) { return (x, y) -> s.in(x * kx, y * ky); }
  /**
   * Sampled at texel centres, this is true only for the outermost texel on each side. For 9
   * columns the limit is 1 - 2/9 ≈ .78; the edge centre .89 passes and the next one, .67, does
   * not.
   */
  static Sh ring(int cols, int rows) { return (x, y) -> Math.abs(x) > 1 - 2.0 / cols || Math.abs(y) > 1 - 2.0 / rows; }
  static Pat on(Sh s, int fg, int bg) { return (x, y) -> s.in(x, y) ? fg : bg; }
  static int mix(int a, int b, double t) {
    int r = 0;
    // Blends each of the four bytes, alpha included, and rounds: mix(0xFF000000, 0xFFFFFFFF, .5)
    // gives 127.5 → 128 per colour, so 0xFF808080.
    for (int s = 0; s < 32; s += 8) { int ca = a >>> s & 255, cb = b >>> s & 255; r |= (int) Math.round(ca + (cb - ca) * t) << s; }
    return r;
  }
  static Blk blkI(int w, int h, PatI p) {
    Blk b = new Blk(); b.w = w; b.h = h; b.px = new int[w * h];
    for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) b.px[j * w + i] = p.at(i, j);
    return b;
  }
  /**
   * Maps texel centres onto -1..1; for w = 4, i = 0 gives -.75 and i = 3 gives .75, so the pattern
   * is never sampled at the exact edge.
   */
  static Blk blk(int w, int h, Pat p) { return blkI(w, h, (i, j) -> p.at((i + .5) / w * 2 - 1, (j + .5) / h * 2 - 1)); }
  /**
   * Two by two texels, so the packer's border still repeats the one colour.
   */
  static Blk solid(int c) { return blkI(2, 2, (i, j) -> c); }
  /**
   * The background is 0, transparent, so only the box or triangle shows.
   */
  static Blk kid(boolean boy, int w, int h, int c) { return blk(w, h, on(boy ? BOX : TRI, c, 0)); }
  // A word drawn in fg, scaled to fit w x h texels (DejaVu Sans Bold outline).
  static Blk txt(String s, int w, int h, int fg) throws Exception {
    // The bold file's path comes from FONT, and it is loaded again on every call. The outline is
    // made at size 100 and only scaled afterwards.
    Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT.replace(".ttf", "-Bold.ttf"))).deriveFont(100f);
    Shape o = f.createGlyphVector(new FontRenderContext(null, false, false), s).getOutline();
    Rectangle2D r = o.getBounds2D();
    // k is the largest scale at which the word's bounds fit 90% of the block on both axes.
    double k = Math.min(w * .9 / r.getWidth(), h * .9 / r.getHeight());
    // Each texel centre is taken relative to the block centre, divided by k and shifted to the
    // outline's centre, then tested for being inside the outline.
    return blkI(w, h, (i, j) -> o.contains(r.getCenterX() + (i + .5 - w / 2.0) / k, r.getCenterY() + (j + .5 - h / 2.0) / k) ? fg : 0);
  }
  static void spr(String name, String tex, int w, int h, Blk b) {
    List<Blk> l = TEX.computeIfAbsent(tex, k -> new ArrayList<>());
    // Blk has no equals, so this check is by identity: a block shared by several sprites (wp, ip)
    // is packed once, and those sprites get the same UVs.
    if (!l.contains(b)) l.add(b);
    Spr s = new Spr(); s.name = name; s.tex = tex; s.w = w; s.h = h; s.b = b;
    SPR.add(s);
  }
  // An animation whose frames are the sprites NAME_0, NAME_1, ...
  static void anim(String name, float fps, String tex, int w, int h, Blk... fr) {
    String[] n = new String[fr.length];
    for (int i = 0; i < fr.length; i++) spr(n[i] = name + "_" + i, tex, w, h, fr[i]);
    // fps is boxed to Float here, which is what libraries() casts a[1] back to.
    ANI.add(new Object[] {name, fps, n});
  }

  // ---- every sprite and animation the game loads
  static void art() throws Exception {
    spr("tfc_splash", "splash_op", 320, 480, blk(20, 30, on(sc(DISC, 1, 1.5), 0xFFFF8020, 0xFF102060)));
    spr("title_base", "title_op", 320, 480, blk(20, 30, on((x, y) -> y > .55, 0xFF206030, 0xFF182858)));
    // Pairs of sprite suffix and drawn letter; l1 and l2 keep the two L sprites apart.
    String[] L = {"t", "T", "i", "I", "l1", "L", "e", "E", "l2", "L", "a", "A", "n", "N", "d", "D"};
    int[] LW = {52, 40, 44, 52, 52, 56, 56, 56};
    // Block width is a quarter of the screen width, so 52 becomes 13 texels; FACE[k] gives each
    // letter its own colour.
    for (int k = 0; k < 8; k++) spr("title_" + L[2 * k], "title_tp_tl", LW[k], 72, txt(L[2 * k + 1], LW[k] / 4, 18, FACE[k]));
    spr("title_tfc", "title_tp_tl", 192, 32, txt("presents", 96, 16, W));
    anim("title_boy", 5, "title_tp_tl", 160, 120, kid(true, 16, 12, BOY), kid(true, 16, 12, mix(BOY, W, .45)));
    anim("title_girl", 5, "title_tp_tl", 130, 160, kid(false, 13, 16, GIRL), kid(false, 13, 16, mix(GIRL, W, .45)));

    // World map: stage tap areas (screen x, y, w, h) show as lighter boxes on the map.
    int[] MAPC = {0xFF3A7A3A, 0xFF3A5A8A, 0xFF8A7A4A, 0xFF3A3A5A};
    // Each row holds one map's tap rectangles as groups of four numbers: x, y, w, h.
    int[][] R = {{64, 190, 80, 110, 194, 176, 80, 128}, {36, 180, 80, 132, 208, 214, 80, 100},
        {56, 206, 64, 100, 128, 252, 72, 92, 228, 226, 64, 100},
        {104, 236, 80, 85, 134, 110, 80, 94, 246, 136, 74, 118}};
    for (int m = 0; m < 4; m++) {
      int[] r = R[m]; int c = MAPC[m];
      spr("worldmap_base_" + m, "worldmap_" + m + "_op", 320, 320, blkI(40, 40, (i, j) -> {
        for (int k = 0; k < r.length; k += 4)
          if (i * 8 + 4 >= r[k] && i * 8 + 4 < r[k] + r[k + 2] && j * 8 + 84 >= r[k + 1] && j * 8 + 84 < r[k + 1] + r[k + 3])
            return mix(c, W, .5);
        return c; }));
    }
    Blk wp = solid(0xFF202838);
    spr("worldmap_top_panel", "worldmap_0_op", 320, 80, wp);
    spr("worldmap_bottom_panel", "worldmap_0_op", 320, 80, wp);
    String wt = "worldmap_0_tp_tl";
    // TRI opens downward from an apex at y = -.9. Swapping the axes puts the apex at x = -.9,
    // pointing left; negating x makes it point right.
    spr("worldmap_arrow_left", wt, 32, 48, blk(8, 12, on((x, y) -> TRI.in(y, x), 0xFFFFD040, 0)));
    spr("worldmap_arrow_right", wt, 32, 48, blk(8, 12, on((x, y) -> TRI.in(y, -x), 0xFFFFD040, 0)));
    spr("worldmap_star_play", wt, 64, 56, blk(16, 14, on(STAR, 0xFFFFD020, 0)));
    spr("worldmap_star_ok", wt, 64, 56, blk(16, 14, on(STAR, 0xFF40E040, 0)));
    Blk[] sp = new Blk[4]; int[] SPC = {0xFFFFD700, W, 0xFFFF8000, 0xFFFFFF80};
    for (int k = 0; k < 4; k++) sp[k] = blk(16, 14, on(STAR, SPC[k], 0));
    // Four colours cycled at 10 frames a second.
    anim("worldmap_star_perfect", 10, wt, 64, 56, sp);
    spr("worldmap_banner", wt, 314, 48, solid(0xFF102040));
    spr("worldmap_boy", wt, 32, 48, kid(true, 8, 12, BOY));
    spr("worldmap_girl", wt, 32, 48, kid(false, 8, 12, GIRL));

    // Mini intro, slideshow pictures and panels (white text on them).
    Blk ip = solid(PANEL);
    spr("intro_top_panel", "intro_3_op", 320, 80, ip);
    spr("intro_bottom_panel", "intro_3_op", 320, 80, ip);
    anim("intro_boy", 1, "intro_4_tp_tl", 150, 140, kid(true, 15, 14, BOY), kid(true, 15, 14, mix(BOY, W, .45)));
    anim("intro_girl", 1, "intro_4_tp_tl", 150, 140, kid(false, 15, 14, GIRL), kid(false, 15, 14, mix(GIRL, W, .45)));
    String[] SL = {"intro_0", "intro_1", "intro_2", "extro_0", "extro_1", "extro_2"};
    Sh[] SS = {DISC, DIAM, TRI, BOX, STAR, STAR};
    int[] SF = {0xFFC0A030, 0xFF40A060, 0xFFC05040, 0xFF8060C0, 0xFF40A0A0, 0xFFD0A020};
    int[] SB = {0xFF203050, 0xFF203020, 0xFF301818, 0xFF281838, 0xFF183030, 0xFF101830};
    for (int k = 0; k < 6; k++) spr(SL[k], SL[k] + "_op", 320, 320, blk(16, 16, on(SS[k], SF[k], SB[k])));

    // In-game machine (HUD band y 0..80); the panels have transparent windows onto the boss, and
    // machine_bg reaches under the belt, since the game draws its frames over the last ones.
    String it = "ingame_0_tp_tl";
    spr("machine_bg", "ingame_0_op", 240, 80, solid(0xFF283040));
    // The left 26 columns are solid. The rest is a frame on the top, bottom and right edges around
    // a transparent window.
    spr("machine_panel_left", it, 160, 80, blkI(40, 20, (i, j) -> i < 26 ? 0xFF181820 : j == 0 || j == 19 || i == 39 ? FRAME : 0));
    spr("machine_panel_right", it, 160, 80, blkI(40, 20, (i, j) -> i == 0 || j == 0 || i == 39 || j == 19 ? FRAME : 0));
    spr("machine_slot", it, 72, 8, solid(K));
    // The two frames swap the stripe parity, so alternating them at 30 fps makes the belt appear
    // to move.
    anim("machine_belt", 30, it, 80, 72, blkI(10, 9, (i, j) -> j % 2 == 0 ? 0xFF505860 : 0xFF30343A),
      blkI(10, 9, (i, j) -> j % 2 == 1 ? 0xFF505860 : 0xFF30343A));
    spr("machine_gear_big", it, 56, 56, blk(14, 14, on(GEAR, 0xFFC0A040, 0)));
    spr("machine_gear_small", it, 32, 32, blk(16, 16, on(GEAR, 0xFFA0A8B0, 0)));
    // Frame 0 lights the top three rows red, frame 1 the bottom three yellow; columns 2 and 3 form
    // the lever.
    anim("machine_switch", 10, it, 24, 40, blkI(6, 10, (i, j) -> j < 3 ? 0xFFE03030 : i == 2 || i == 3 ? 0xFF909090 : 0),
      blkI(6, 10, (i, j) -> j > 6 ? 0xFFFFD020 : i == 2 || i == 3 ? 0xFF909090 : 0));
    anim("selector_dark", 5, it, 73, 73, blk(9, 9, on(ring(9, 9), 0xFF101010, 0)), blk(9, 9, on(ring(9, 9), 0xFF0030B0, 0)));
    anim("selector_light", 5, it, 73, 73, blk(9, 9, on(ring(9, 9), W, 0)), blk(9, 9, on(ring(9, 9), 0xFFFFFF40, 0)));
    // ring(13, 13) gives a dark one-texel border around a lighter centre.
    spr("tile_base", it, 65, 65, blk(13, 13, on(ring(13, 13), 0xFF303840, 0xFF687078)));
    spr("tile_star", it, 64, 64, blk(16, 16, on(STAR, 0xFFFFF060, 0xFF101010)));
    spr("tile_bomb", it, 64, 64, blk(16, 16, on(DISC, 0xFF101010, 0xFFF0F0F0)));
    spr("tile_hidden", it, 64, 64, blkI(8, 8, (i, j) -> ((i + j) & 1) == 0 ? 0xFF909090 : 0xFF505050));
    Blk[] sh = new Blk[8];
    // Frame f lights the diagonals i + j = 2f and 2f + 1 at alpha 0x99. Since i + j runs only from
    // 0 to 14, frame 7 lights a single texel.
    for (int f = 0; f < 8; f++) { int ff = f; sh[f] = blkI(8, 8, (i, j) -> (i + j) / 2 == ff ? 0x99FFFFFF : 0); }
    anim("tile_shine", 30, it, 64, 64, sh);

    // Game over: a white star (the code tints it) and the children.
    String gt = "ingame_1_tp_tl";
    spr("star", gt, 256, 240, blk(32, 30, on(STAR, W, 0)));
    anim("boy_win", 5, gt, 150, 130, kid(true, 15, 13, BOY), kid(true, 15, 13, mix(BOY, W, .45)));
    anim("boy_loose", 5, gt, 150, 130, kid(true, 15, 13, 0xFF203070), kid(true, 15, 13, 0xFF606880));
    anim("girl_win", 3, gt, 144, 130, kid(false, 12, 13, GIRL), kid(false, 12, 13, mix(GIRL, W, .45)));
    anim("girl_loose", 3, gt, 144, 130, kid(false, 12, 13, 0xFF803050), kid(false, 12, 13, 0xFF806878));

    // The ten stages: board, nine faces (one shape per stage), boss, defeat, intro picture and enemy.
    Sh[] FS = {DISC, DIAM, BOX, TRI};
    // Squeezes the disc on both axes, about twice as much across; on a 16x8 block the result is a
    // small flat ellipse.
    Sh boss = sc(DISC, 2.1, 1.05);
    for (int s = 0; s < 10; s++) {
      String p = STAGES[s], t1 = p + "_1_tp_tl";
      int c = STAGE_RGB[s];
      boolean light = s < 7;   // selector_dark on light boards, selector_light on dark ones
      // Light boards blend the stage colour toward white, dark boards toward black; c1 and c2
      // alternate in the board's checkerboard.
      int c1 = light ? mix(c, W, .8) : mix(c, K, .65), c2 = light ? mix(c, W, .7) : mix(c, K, .55);
      spr(p + "_board", p + "_0_op", 320, 400, blkI(4, 5, (i, j) -> ((i + j) & 1) == 0 ? c1 : c2));
      for (int k = 0; k < 9; k++) spr(p + "_" + k, p + "_0_tp_tl", 64, 64, blk(12, 12, on(FS[s % 4], FACE[k], 0)));
      anim(p + "_laught", 5, t1, 160, 80, blk(16, 8, on(boss, c, 0)), blk(16, 8, on(boss, mix(c, W, .5), 0)));
      anim(p + "_angry", 5, t1, 160, 80, blk(16, 8, on(boss, mix(c, 0xFFFF0000, .5), 0)), blk(16, 8, on(boss, 0xFFFF2020, 0)));
      anim(p + "_damage", 7, t1, 160, 80, blk(16, 8, on(boss, W, 0)), blk(16, 8, on(boss, mix(c, K, .5), 0)));
      spr(p + "_defeat", t1, 160, 80, blk(16, 8, on(boss, 0xFF808080, 0)));
      // A one by two block: a lighter top half over a darker bottom half.
      spr(p + "_intro_bg", p + "_2_op", 320, 320, blkI(1, 2, (i, j) -> j == 0 ? mix(c, W, .6) : mix(c, W, .35)));
      spr(p + "_intro_enemy", p + "_2_tp_tl", 200, 240, blk(20, 24, on(DISC, mix(c, K, .3), 0)));
    }
  }

  // ---- fonts: white glyphs with alpha, each cell lineHeight tall, width = advance
  static void font(String name, float size, int lh, int base) throws Exception {
    Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(size);
    // Antialiased rendering with integer metrics; advances are rounded to whole texels below in
    // any case.
    FontRenderContext frc = new FontRenderContext(null, true, false);
    Fnt fn = new Fnt(); fn.name = name; fn.lh = lh; fn.base = base;
    fn.space = Math.round(f.createGlyphVector(frc, " ").getGlyphMetrics(0).getAdvance());
    List<Integer> cps = new ArrayList<>();
    // Printable ASCII from '!' to '~' plus U+221E; space gets no glyph and uses fn.space instead.
    for (int cp = 0x21; cp <= 0x7E; cp++) cps.add(cp);
    cps.add(0x221E);
    for (int cp : cps) {
      GlyphVector gv = f.createGlyphVector(frc, new String(Character.toChars(cp)));
      // At least 1, since BufferedImage rejects a zero width.
      int w = Math.max(1, Math.round(gv.getGlyphMetrics(0).getAdvance()));
      BufferedImage im = new BufferedImage(w, lh, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = im.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(Color.WHITE);
      // The outline is placed with its baseline at row base of a cell lh tall; anything above row
      // 0 or below lh is clipped.
      g.fill(gv.getOutline(0, base));
      g.dispose();
      // Keeps the antialiased alpha and forces the colour to white.
      Blk b = blkI(w, lh, (i, j) -> im.getRGB(i, j) & 0xFF000000 | 0xFFFFFF);
      fn.cp.add(cp); fn.g.add(b);
      // Glyphs go straight into TEX under the font's own name, which is also the texture name the
      // font library refers to.
      TEX.computeIfAbsent(name, k -> new ArrayList<>()).add(b);
    }
    FON.add(fn);
  }

  // ---- texture packing (shelves, 1-texel border copied from each block's edge) and writing
  static int pot(int n) { int p = 1; while (p < n) p *= 2; return p; }
  /**
   * Packs blocks left to right in rows, each with a 1-texel border on all sides. It returns the
   * used width and height, or null if any block is wider than wmax. With place = false it only
   * measures.
   */
  static int[] shelf(List<Blk> bl, int wmax, boolean place) {
    int x = 0, y = 0, rowH = 0, maxX = 0;
    for (Blk b : bl) {
      int w = b.w + 2, h = b.h + 2;
      if (w > wmax) return null;
      // A block that does not fit starts a new row below the tallest block of the current one.
      if (x + w > wmax) { y += rowH; x = 0; rowH = 0; }
      if (place) { b.x = x + 1; b.y = y + 1; }
      x += w; rowH = Math.max(rowH, h); maxX = Math.max(maxX, x);
    }
    return new int[] {maxX, y + rowH};
  }
  static void texture(String name, List<Blk> bl) throws IOException {
    List<Blk> s = new ArrayList<>(bl);
    // Tallest first, so blocks in one row have similar heights and less space is wasted.
    s.sort((a, b) -> b.h - a.h);
    int best = Integer.MAX_VALUE, bw = 0;
    for (int wmax = 8; wmax <= 1024; wmax *= 2) {
      int[] r = shelf(s, wmax, false);
      // The key is the padded area doubled, plus 1 when the height exceeds the row width. For a
      // 100x300 result at wmax 128: 128*512*2 + 1 = 131073. Heights above 1024 are ruled out.
      int key = r == null || r[1] > 1024 ? Integer.MAX_VALUE : pot(r[0]) * pot(r[1]) * 2 + (pot(r[1]) > wmax ? 1 : 0);
      if (key < best) { best = key; bw = wmax; }   // smallest texture, then the squarer one
    }
    int[] r = shelf(s, bw, true);
    int iw = r[0], ih = r[1], fmt = name.endsWith("_op") ? 0 : 1;
    // The image written is exactly iw x ih; only the header and the UVs use the padded sizes.
    POT.put(name, new int[] {pot(iw), pot(ih)});
    int[] img = new int[iw * ih];
    for (Blk b : s)
      for (int j = -1; j <= b.h; j++) for (int i = -1; i <= b.w; i++)
        img[(b.y + j) * iw + b.x + i] = b.px[Math.max(0, Math.min(b.h - 1, j)) * b.w + Math.max(0, Math.min(b.w - 1, i))];
    try (DataOutputStream o = out(name + ".bin")) {
      ints(o, fmt, iw, ih, pot(iw), pot(ih));
      for (int c : img) {
        int a = c >>> 24, rr = c >> 16 & 255, g = c >> 8 & 255, bb = c & 255;
        // RGB565 drops alpha; RGBA4444 keeps it in the low nibble. 0xFFFF2020 as 565: 31<<11 |
        // 8<<5 | 4 = 0xF904.
        int v = fmt == 0 ? (rr >> 3) << 11 | (g >> 2) << 5 | bb >> 3 : (rr >> 4) << 12 | (g >> 4) << 8 | (bb >> 4) << 4 | a >> 4;
        o.write(v & 255); o.write(v >> 8);   // GL reads packed 16-bit pixels in host (little-endian) order
      }
    }
  }
  /**
   * The caller must close the stream; every caller uses try-with-resources.
   */
  static DataOutputStream out(String file) throws IOException {
    return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(OUT + file)));
  }
  static void ints(DataOutputStream o, int... v) throws IOException { for (int x : v) o.writeInt(x); }
  static void z(DataOutputStream o, String s) throws IOException { o.write(s.getBytes(StandardCharsets.UTF_8)); o.write(0); }
  /**
   * Divides by the padded size, not the packed one. A block at x = 1, w = 12 in a 64-wide texture
   * spans u .015625 to .203125.
   */
  static void uv(DataOutputStream o, Blk b, int[] p) throws IOException {
    o.writeFloat((float) b.x / p[0]); o.writeFloat((float) b.y / p[1]);
    o.writeFloat((float) (b.x + b.w) / p[0]); o.writeFloat((float) (b.y + b.h) / p[1]);
  }
  static void libraries() throws IOException {
    try (DataOutputStream o = out("tileland_img.bin")) {
      // Each library starts with the same layout: an int tag, version 100 and an entry count.
      ints(o, 1213936805, 100, TEX.size());
      int i = 0;
      // A texture's index is its position in TEX.
      for (String t : TEX.keySet()) { z(o, t); o.writeInt(i++); }
    }
    try (DataOutputStream o = out("tileland_spr.bin")) {
      ints(o, 0xD3A1F566, 100, SPR.size());
      int i = 0;
      for (Spr s : SPR) {
        z(o, s.name); o.writeInt(i++); z(o, s.tex);
        ints(o, 0, s.w, s.h, 0, 0);   // rotated, size, anchor (0,0)
        uv(o, s.b, POT.get(s.tex));
        ints(o, s.tex.endsWith("_op") ? 0 : 2, 0xFFFFFFFF);   // opaque or translucent, colour
      }
    }
    try (DataOutputStream o = out("tileland_ani.bin")) {
      ints(o, 0xAA5B298F, 100, ANI.size());
      int i = 0;
      for (Object[] a : ANI) {
        String[] fr = (String[]) a[2];
        z(o, (String) a[0]); ints(o, i++, fr.length);
        o.writeFloat((Float) a[1]); ints(o, 0, 1);   // fps, mode forward, loop
        for (String f : fr) z(o, f);
      }
    }
    try (DataOutputStream o = out("tileland_fon.bin")) {
      ints(o, 0x93B0B34E, 100, FON.size());
      int i = 0;
      for (Fnt f : FON) {
        // The font name is written twice: as the entry name and as its texture name.
        z(o, f.name); o.writeInt(i++); z(o, f.name);
        ints(o, f.lh, f.space, 4 * f.space, f.cp.size());
        for (int k = 0; k < f.cp.size(); k++) {
          Blk b = f.g.get(k);
          // Code point, cell width, cell height and baseline, then the glyph's UV rectangle.
          ints(o, f.cp.get(k), b.w, b.h, f.base);
          uv(o, b, POT.get(f.name));
        }
      }
    }
  }

  // ---- sounds: 8-bit unsigned mono PCM WAV, 8 kHz
  static final int RATE = 8000;
  static void wav(String name, double[] s) throws IOException {
    try (DataOutputStream o = out(name + ".wav")) {
      // The RIFF size counts everything after its own field: 36 header bytes plus one byte per
      // sample.
      o.writeBytes("RIFF"); le(o, 36 + s.length, 4); o.writeBytes("WAVEfmt ");
      // 16-byte fmt chunk: PCM, one channel, the rate, a byte rate equal to the rate (one byte a
      // sample), block align 1, 8 bits.
      le(o, 16, 4); le(o, 1, 2); le(o, 1, 2); le(o, RATE, 4); le(o, RATE, 4); le(o, 1, 2); le(o, 8, 2);
      o.writeBytes("data"); le(o, s.length, 4);
      // Clamps to -1..1 and scales by 120 around 128, so bytes stay between 8 and 248.
      for (double v : s) o.write(128 + (int) Math.round(120 * Math.max(-1, Math.min(1, v))));
    }
  }
  /**
   * Low byte first; write keeps only the low 8 bits of each shift.
   */
  static void le(DataOutputStream o, int v, int n) throws IOException { for (int i = 0; i < n; i++) o.write(v >> 8 * i); }
  // kind: 0 sine, 1 square, 2 noise (decaying), 3 laugh (gated sine), 4 loop hum, 5 loop steps
  static void tone(String name, double f0, double f1, double d, int kind) throws IOException {
    // Truncated, so .1 s gives 800 samples.
    int n = (int) (d * RATE);
    double[] s = new double[n];
    double ph = 0;
    // Seeded from the name, so the noise comes out identical on every run.
    Random rnd = new Random(name.hashCode());
    for (int i = 0; i < n; i++) {
      double t = (double) i / RATE, p = (double) i / n;
      // Phase is accumulated while the frequency sweeps linearly from f0 to f1, so the wave never
      // jumps as the pitch changes.
      ph += 2 * Math.PI * (f0 + (f1 - f0) * p) / RATE;
      double v = kind == 2 || kind == 5 ? rnd.nextDouble() * 2 - 1 : kind == 1 || kind == 4 ? Math.signum(Math.sin(ph)) * .6 : Math.sin(ph);
      // Hum swells ten times a second, steps fall off within 30 ms of each 150 ms beat, and every
      // other kind decays as (1 - p)².
      double e = kind == 4 ? .6 + .4 * Math.sin(2 * Math.PI * 10 * t) : kind == 5 ? Math.max(0, 1 - (t % .15) / .03) : (1 - p) * (1 - p);
      // Twelve times a second, the last 40% of each slice drops to 15% volume, which splits the
      // tone into bursts.
      if (kind == 3 && t * 12 % 1 > .6) e *= .15;
      // A 4 ms fade at both ends; at t = .001 the factor is .25.
      s[i] = v * e * Math.min(1, Math.min(t, d - t) / .004);
    }
    wav(name, s);
  }
  static void music(String name, double root, int... notes) throws IOException {
    // 1600 samples a note at 8 kHz.
    int per = RATE / 5;   // 0.2 s a note
    double[] s = new double[per * notes.length];
    for (int q = 0; q < notes.length; q++) {
      // Equal-tempered semitones above root: 262 plus 12 gives 524.
      double f = root * Math.pow(2, notes[q] / 12.0);
      for (int i = 0; i < per; i++) {
        double t = (double) i / RATE;
        // A fundamental plus a third harmonic at .3 strength, each note decaying to zero with
        // exponent 1.5, after a 5 ms attack.
        s[q * per + i] = (Math.sin(2 * Math.PI * f * t) + .3 * Math.sin(6 * Math.PI * f * t)) * .6
            * Math.pow(1 - (double) i / per, 1.5) * Math.min(1, t / .005);
      }
    }
    wav(name, s);
  }
  static void sounds() throws IOException {
    // Six effects, ten stage laughs, eight more effects and four themes make 28; main prints that
    // count as a fixed number, so it must change with this list.
    tone("press", 900, 900, .1, 1);
    tone("eject", 400, 150, .2, 1);
    tone("gears", 70, 70, .3, 4);
    tone("match_normal", 600, 1000, .18, 0);
    tone("match_star", 900, 1800, .25, 0);
    // Noise ignores both frequencies.
    tone("match_bomb", 0, 0, .3, 2);
    for (int i = 0; i < 10; i++) tone(STAGES[i] + "_laught", 160 + 30 * i, 140 + 30 * i, .3, 3);
    tone("win", 523, 1047, .3, 0);
    tone("loose", 392, 196, .3, 0);
    tone("boy_laught", 420, 380, .25, 3);
    tone("girl_laught", 700, 650, .25, 3);
    tone("splash", 330, 990, .3, 0);
    tone("map_selection", 1200, 1200, .1, 1);
    tone("children_steps", 0, 0, .3, 5);
    tone("boss_appears", 220, 70, .3, 1);
    music("theme_title", 262, 0, 4, 7, 12, 7, 4, 0, 4);
    music("theme_a", 220, 0, 3, 7, 12, 7, 3, 0, -5);
    music("theme_b", 294, 0, 4, 7, 11, 12, 11, 7, 4);
    music("theme_c", 196, 0, 7, 5, 9, 7, 12, 10, 7);
  }

  public static void main(String[] args) throws Exception {
    // Set before any AWT class loads, so font and image work runs without a display.
    System.setProperty("java.awt.headless", "true");
    Files.createDirectories(Paths.get(OUT));
    art();
    // The fonts are built after art(), so their textures come last in TEX.
    font("font_small", 14f, 14, 11);
    font("font_medium", 17f, 18, 14);
    font("font_big", 28f, 32, 25);
    // Must run before libraries(), which reads the block positions and POT that packing sets.
    for (Map.Entry<String, List<Blk>> e : TEX.entrySet()) texture(e.getKey(), e.getValue());
    libraries();
    sounds();
    System.out.println(TEX.size() + " textures, " + SPR.size() + " sprites, " + ANI.size() + " animations, "
        + FON.size() + " fonts, 28 sounds written to " + OUT);
  }
}
