package com.mivirix.graphics;

/**
 * Colors manipulation utility class.
 */
public final class Color
{
    /**
     * Gets alpha component.
     * 
     * @param color Color.
     * 
     * @return Alpha component.
     */
    public static final int GetAlpha(int color)
    {
        // Unsigned shift, so opaque colors (negative ints) give 255 and not -1.
        return color >>> 24;
    }
    
    /**
     * Gets red component.
     * 
     * @param color Color.
     * 
     * @return Red component.
     */
    public static final int GetRed(int color)
    {
        // After masking, the value is never negative, so the signed shift is fine here.
        return (color & 0x00FF0000) >> 16;
    }
    
    /**
     * Gets green component.
     * 
     * @param color Color.
     * 
     * @return Green component.
     */
    public static final int GetGreen(int color)
    {
        return (color & 0x0000FF00) >> 8;
    }
    
    /**
     * Gets blue component.
     * 
     * @param color Color.
     * 
     * @return Blue component.
     */
    public static final int GetBlue(int color)
    {
        return (color & 0x000000FF);
    }
    
    /**
     * Gets alpha component in [0, 1] range.
     * 
     * @param color Color.
     * 
     * @return Normalized alpha component.
     */
    public static final float GetNormalizedAlpha(int color)
    {
        return (color >>> 24) / 255.0f;
    }
    
    /**
     * Gets red component in [0, 1] range.
     * 
     * @param color Color.
     * 
     * @return Normalized red component.
     */
    public static final float GetNormalizedRed(int color)
    {
        return ((color & 0x00FF0000) >> 16) / 255.0f;
    }
    
    /**
     * Gets green component in [0, 1] range.
     * 
     * @param color Color.
     * 
     * @return Normalized green component.
     */
    public static final float GetNormalizedGreen(int color)
    {
        return ((color & 0x0000FF00) >> 8) / 255.0f;
    }
    
    /**
     * Gets blue component in [0, 1] range.
     * 
     * @param color Color.
     * 
     * @return Normalized blue component.
     */
    public static final float GetNormalizedBlue(int color)
    {
        return (color & 0x000000FF) / 255.0f;
    }
    
    /**
     * Creates RGB color.
     * 
     * @param r Red component.
     * @param g Green component.
     * @param b Blue component.
     * 
     * @return RGB color.
     */
    public static final int Rgb(int r, int g, int b)
    {
        // Components are neither masked nor clamped; values outside 0..255 bleed into neighbouring
        // channels.
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Creates ARGB color.
     * 
     * @param a Alpha component.
     * @param r Red component.
     * @param g Green component.
     * @param b Blue component.
     * 
     * @return ARGB color.
     */
    public static final int Argb(int a, int r, int g, int b)
    {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Creates RGB color.
     * 
     * @param r Red component.
     * @param g Green component.
     * @param b Blue component.
     * 
     * @return RGB color.
     */
    public static final int Rgb(float r, float g, float b)
    {
        // Inputs are expected in [0, 1]; for example 0.5f gives (int)127.5 = 127, since the cast
        // truncates.
        return (0xFF << 24) | ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | (int)(b * 255);
    }
    
    /**
     * Creates ARGB color.
     * 
     * @param a Alpha component.
     * @param r Red component.
     * @param g Green component.
     * @param b Blue component.
     * 
     * @return ARGB color.
     */
    public static final int Argb(float a, float r, float g, float b)
    {
        // a = 1.0f gives 255 << 24, which sets the sign bit; that is the expected encoding of
        // opaque alpha.
        return ((int)(a * 255) << 24) | ((int)(r * 255) << 16) | ((int)(g * 255) << 8) | ((int)(b * 255));    
    }
    
    /**
     * Linear interpolation of two RGB colors.
     * 
     * @param c1 Initial color.
     * @param c2 Final color.
     * @param delta Delta value in [0, 1].
     * 
     * @return Interpolated RGB color.
     */
    public static final int InterpolateRgb(int c1, int c2, float delta)
    {
        // Out-of-range deltas are clamped to the end colors instead of extrapolating.
        if (delta <= 0.0f)
        {
            // Keep initial color.
        }
        else if (delta >= 1.0f)
        {
            c1 = c2;
        }
        else
        {
            int r1 = (c1 & 0x00FF0000) >> 16;
            int g1 = (c1 & 0x0000FF00) >> 8;
            int b1 = (c1 & 0x000000FF);
            int r2 = (c2 & 0x00FF0000) >> 16;
            int g2 = (c2 & 0x0000FF00) >> 8;
            int b2 = (c2 & 0x000000FF);
            
            // The alpha of c1 is discarded; the result is always opaque.
            c1 = Rgb(
                (int)(r1 + (r2 - r1) * delta),
                (int)(g1 + (g2 - g1) * delta),
                (int)(b1 + (b2 - b1) * delta));
        }
        return c1;
    }
    
    /**
     * Linear interpolation of two ARGB colors.
     * 
     * @param c1 Initial color.
     * @param c2 Final color.
     * @param delta Delta value in [0, 1].
     * 
     * @return Interpolated ARGB color.
     */
    public static final int InterpolateArgb(int c1, int c2, float delta)
    {
        if (delta <= 0.0f)
        {
            // Keep initial color.
        }
        else if (delta >= 1.0f)
        {
            c1 = c2;
        }
        else
        {
            int a1 = c1 >>> 24;
            int r1 = (c1 & 0x00FF0000) >> 16;
            int g1 = (c1 & 0x0000FF00) >> 8;
            int b1 = (c1 & 0x000000FF);
            int a2 = c2 >>> 24;
            int r2 = (c2 & 0x00FF0000) >> 16;
            int g2 = (c2 & 0x0000FF00) >> 8;
            int b2 = (c2 & 0x000000FF);
            
            // Truncation rounds toward c1: 0 to 255 at 0.5 gives 127.
            c1 = Argb(
                (int)(a1 + (a2 - a1) * delta),
                (int)(r1 + (r2 - r1) * delta),
                (int)(g1 + (g2 - g1) * delta),
                (int)(b1 + (b2 - b1) * delta));
        }
        return c1;
    }
}
