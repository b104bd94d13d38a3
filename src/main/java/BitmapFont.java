import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font with support for variable character width and multiple
 * fonts in a string to avoid having to draw two strings of text in a bitmap
 * font right next to each other (e.g. a keyword made out of a different
 * color in different font).
 */
public class BitmapFont 
{
	/**
	  * Create a new bitmap font from byte data.
	  * 
	  * @param name The name of the data.
	  */
	public BitmapFont( String name ) throws IOException
	{
	    // The glyph image comes from name + ".png", and the metrics come from name + ".xfont" in
	    // the constructor below.
	    this( name, Image.createImage( name + ".png" ) );
	}
    
	/**
	  * Create a new bitmap font from byte data.
	  * 
	  * @param name The name of the data.
	  * @param glyphImage The glyphs as one image.
	  */
	public BitmapFont( String name, Image glyphImage ) throws IOException
	{
		InputStream in = null;
		DataInputStream dataStream = null;
		
        this.glyphImage = glyphImage;
		
    	// find font data
        if ( ( in = getClass().getResourceAsStream( name + ".xfont" ) ) == null )
    		throw new IOException( "file \"" + name + "\" not found!" );
		
        // The stream is read in this order: line height byte, UTF glyph string, page count byte,
        // then an id byte and a length byte per page, then one width byte per glyph in string
        // order, and last an optional spacing byte.
        dataStream = new DataInputStream( in );
        
        int x = 0;
        int y = 0;
        
        // read shared line height
    	lineHeight = dataStream.read();
    	
    	// read array of font's alphabet
    	String glyphs = dataStream.readUTF();
    	
    	// read number of glyph pages split by MSB
    	pageCount = dataStream.read();
    	
    	// read each page number and each page length
    	pageIds = new int[ pageCount ];
    	// A glyph whose low byte is not below its page's length + 1 throws an index exception and
    	// aborts construction.
    	this.glyphs = new Marker[ pageCount ][];
    	for ( int p = 0; p < pageCount; p++ )
    	{
    		// read page id, should match the pageIds for corresponding glyphs
    		pageIds[ p ] = dataStream.read();
    		
    		// read page length and add one for an empty character in the middle
    		this.glyphs[ p ] = new Marker[ dataStream.read() + 1 ];
    	}
    	
    	// reads each glyph's array and positions
    	int glyphCount = glyphs.length();
    	// Glyphs are packed left to right in rows lineHeight tall. With an image width of 100 and
    	// widths 40, 40, 30, the third glyph starts at (0, lineHeight).
    	int width = this.glyphImage.getWidth();
    	for ( int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++ )
    	{	
    		int charWidth = dataStream.read();
    		
    		// split the glyphs into several lines
    		if ( x + charWidth > width )
    		{
    			// reset x to zero and increase the line
    			x = 0;
    			y += lineHeight;
    		}
    		
    		// use original UTF-16 value as the page id and lower byte as glyph
    		char ch = glyphs.charAt( glyphIndex );
    		// find proper page
    		// lower byte is always the glyph's real index
    		int gl = ch & 0xff;
    		// higher byte is always the glyph's page id
    		int pg = ( ch >> 8 ) & 0xff;
    		// A character whose high byte matches no page id gets no glyph, but it still takes up
    		// its width in the image.
    		for ( int p = 0; p < pageCount; p++ )
    		{
    			// once page id is found
    			if ( pageIds[ p ] == pg )
    			{
    	    		// initialise new glyph on the corresponding page
        			this.glyphs[ p ][ gl ] = new Marker( this, x, y, charWidth );
        			
        			// '?' is used for characters without a glyph
        			if ( ch == '?' )
        				fallbackGlyph = this.glyphs[ p ][ gl ];
        			
        			// stop the page search loop
    				break;
    			}
    		}

    		// The x position advances for every glyph, found or not, so later glyphs keep their
    		// place in the image.
    		x += charWidth;
    	}
    	
    	// read spacing between glyphs; if the byte is missing
    	// the spacing stays zero
    	short temp = 0;
    	// The byte is signed, so spacing ranges from -128 to 127. Any exception, including end of
    	// stream, leaves it at 0.
    	try { temp = dataStream.readByte(); } catch ( Exception e ) {}
    	spacing = temp;
    	
    	// done reading, sanitise memory
		dataStream.close();
    }
    
    /**
     * Returns the current width in pixels of the specified character.
     * @param ch char to be examined
     * @return width of char, or of the fallback glyph (0 if none) if char is unsupported
     */
    public int charWidth( char ch )
    {
    	int width = 0;
    	
    	// is this a system font?
    	if ( systemFont != null )
    	{
    		// A set system font always takes precedence over the bitmap glyphs.
    		width = systemFont.charWidth( ch );
    	}
    	// or a bitmap font?
    	else
    	{
			// handle nbsp
	    	if ( ch == 160 )
	    		ch = ' ';
	    	// transform char into page id and glyph
			// lower byte is always the glyph's real index
			int gl = ch & 0xff;
			// higher byte is always the glyph's page id
			int pg = ( ch >> 8 ) & 0xff;
			// An empty glyph slot (null) or a low byte past the page length throws here, and the
			// fallback width is used instead.
			try
			{
		    	for ( int p = 0; p < pageCount; p++ )
		    	{
		    		// when id is found
		    		if ( pageIds[ p ] == pg )
		    		{
		    			// The first page with a matching id wins.
		    			return glyphs[ p ][ gl ].width;
		    		}
		    	}
			}
			catch ( Exception e ) {}
			
			// unsupported characters take the width of the fallback glyph
			width = fallbackGlyph != null ? fallbackGlyph.width : 0;
    	}
		
		return width;
    }
    
    /**
     * Get the width in pixels of a string.
     * 
     * @param str The string.
     * 
     * @return The width in pixels.
     */
    public int stringWidth( String str )
    {
    	int width = 0;
    	
    	// is this a system font?
    	if ( systemFont != null)
    	{
    		// extraSpacing applies only to the system font.
    		width = systemFont.stringWidth( str ) + extraSpacing;
    	}
    	// or a bitmap font?
    	else
    	{
    		// An empty string measures 0 and gets no spacing added.
    		int length = str.length();
    		if ( length > 0 )
    		{	
    			// font used to draw the currently string char;
    			// it is the same font by default
            	BitmapFont f = this;
            	
            	// for the duration of this string
	    		for ( int x = 0; x < length; x++ )
	            {
	    			// get character
	    			char ch = str.charAt( x );
	    			// escape for a font change
	    			if ( ch == 167 )
	    			{
	    				// shift to the character specifying the font
	    				ch = str.charAt( ++x );
	    				// and translate into internal font index
	    				int fontIndex = ch - 48;
	    				// zero corresponds to this font,
	    				// next digit corresponds to the first "fallback" font
	    				f = fontOf( fontIndex );
    				// new font is set
    				continue;
	    			}
	    			
		    		// Each character counts its width minus spacing, and the spacing of the font
		    		// in use at the end is added back once. Widths 5 and 6 with spacing 1 give 4 +
		    		// 5 + 1 = 10.
		    		width += f.charWidth( ch ) - f.spacing;
		    	}
		    	
	    		width += f.spacing;
    		}
    	}
    	
    	return width;
    }
    
	/**
	 * Draw a string.
	 * 
	 * @param g The graphics environment.
	 * @param str The string.
	 * @param x The x-position.
	 * @param y The y-position.
	 * @param anchor Type of alignment to use (see javax.microedition.lcdui.Graphics).
	 */
	public void drawString( Graphics g, String str, int x, int y, int anchor )
	{
		// default x and y
		int x0 = 0;
		int y0 = 0;
		
		// use horizontal anchor to adjust x
		int swidth = stringWidth( str );
		// If both HCENTER and RIGHT are set, centering wins. The shift halves by rounding down, so
		// a width of 11 moves x left by 5.
		if ( ( anchor & Graphics.HCENTER ) != 0 )
		{
			x0 = x - ( swidth >> 1 );
		}
		else if ( ( anchor & Graphics.RIGHT ) != 0 )
		{
			x0 = x - swidth;
		}
		else {
	    	x0 = x;
	    }

		// use vertical anchor to adjust y
		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			// Vertical centering uses lineHeight, not the height of the actual text.
			y0 = y - ( lineHeight >> 1 );
		}
		else if ( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y0 = y - lineHeight;
		}
		else
			y0 = y;
		
		// is this a system font?
    	if ( systemFont != null)
    	{
    		// Position is already anchored in x0 and y0, so every call below draws with TOP |
    		// LEFT.
    		int oldColor = g.getColor();
    		g.setFont( systemFont );
        	// has a shadow?
        	if ( shadowStyle == 2 )
        	{
        		// Style 2 draws the shadow at four offsets around (x0 + 1, y0 + 1), and the text
        		// is then drawn at that centre, which gives an outline.
        		g.setColor( shadowColor );
        		g.drawString( str, x0 + 1, y0, g.TOP | g.LEFT );
        		g.drawString( str, x0 + 2, y0 + 1, g.TOP | g.LEFT );
        		g.drawString( str, x0 + 1, y0 + 2, g.TOP | g.LEFT );
        		g.drawString( str, x0, y0 + 1, g.TOP | g.LEFT );
        	}
        		
        	else if ( shadowStyle == 1 )
        	{
        		g.setColor( shadowColor );
        		g.drawString( str, x0 + 1, y0 + 1, g.TOP | g.LEFT );	
        	}
    		
    		g.setColor( color );
    		// Only style 2 shifts the text by one pixel, so the outline surrounds it. Style 1
    		// leaves the shadow below and to the right.
    		g.drawString( str, x0 + ( shadowStyle == 2 ? 1 : 0 ), y0 + ( shadowStyle == 2 ? 1 : 0 ), g.TOP | g.LEFT );
    		// set color back
    		g.setColor( oldColor );
        }
        // or a bitmap font?
        else
        {
    		int length = str.length();
        	
    		// font used to draw the currently string char;
    		// it is the same font by default
        	BitmapFont f = this;
        	
    		// for the duration of this string
    		for ( int i = 0; i < length; i++ )
            {
    			// get character
    			char ch = str.charAt( i );
    			// handle nbsp
    			if ( ch == 160 )
    				ch = ' ';
    			// escape for a font change
    			else if ( ch == 167 )
    			{
    				// shift to the character specifying the font
    				ch = str.charAt( ++i );
    				// and translate into internal font index
    				int fontIndex = ch - 48;
    				// zero corresponds to this font,
    				// next digit corresponds to the first "fallback" font
    				f = fontOf( fontIndex );
    				// new font is set
    				continue;
    			}
    			// transform character into glyph and page id
    			// lower byte is always the glyph's real index
    			int gl = ch & 0xff;
    			// higher byte is always the glyph's page id
    			int pg = ( ch >> 8 ) & 0xff;
    			// glyph that is being drawn
    			Marker m = null;
    			// retrieve glyph from a proper page
    			try
    			{
	    			// There is no break, so if page ids repeat, the last match is used here, while
	    			// charWidth uses the first.
	    			for ( int p = 0; p < f.pageCount; p++ )
	    				// find proper page id
	        			if ( f.pageIds[ p ] == pg )
	        				// retrieve glyph from internal array
		        			m = f.glyphs[ p ][ gl ];
    			}
    			catch ( Exception e ) {}
    			
    			// The fallback glyph comes from the font currently selected, not necessarily from
    			// this one.
    			if ( m == null )
    				m = f.fallbackGlyph;
    			
    			// A character with neither a glyph nor a fallback is skipped and does not advance
    			// x.
    			if ( m != null )
    			{
    				// draw it at the required place
        			f.drawGlyph( g, m, x0, y0 );
        			
        			// calculate next initial x0
    				x0 += m.width - f.spacing;
    			}
        	}
        }
	}
	
	/**
	 * The font that a font change escape selects: this font for 0, the
	 * fallback font of a higher digit, or this font where there is none.
	 */
	private BitmapFont fontOf( int fontIndex )
	{
		// Negative indexes, indexes past the list, and a missing list all select this font.
		return fontIndex > 0 && fallbackFonts != null && fontIndex <= fallbackFonts.length ? fallbackFonts[ fontIndex - 1 ] : this;
	}
	
	/**
	 * Draw glyph.
	 * @param g
	 * @param glyph
	 * @param x
	 * @param y
	 */
	private void drawGlyph( Graphics g, Marker glyph, int x, int y )
	{
		// Each glyph is cut one line tall, with transform 0 (no rotation or mirroring).
		g.drawRegion( glyphImage, glyph.x, glyph.y, 
					  glyph.width, lineHeight, 0,
					  x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Return a substring of the given string, adjusted in preparation to print.
	 * 
	 * @param text Input string.
	 * @param startIndex Start index, inclusive.
	 * @param endIndex End index, exclusive.
	 * @return A string, where '~' signs are removed, and if '~' is the
	 *         last character a '-' is appended.
	 */
	private String substringNoTilde( String text, int startIndex, int endIndex ) 
	{
		// The search runs past endIndex, so a tilde found at or beyond it still takes the plain
		// substring path.
		int foundTilde = text.indexOf( '~', startIndex );
		
		if ( foundTilde == -1 || foundTilde >= endIndex ) 
		{ 
			return text.substring( startIndex, endIndex ); 
		}
		else 
		{
			StringBuffer returnString = new StringBuffer( endIndex - startIndex );
			
			for ( int i = startIndex; i < endIndex; i++ ) 
			{
				if ( text.charAt( i ) != '~' ) 
				{
					returnString.append( text.charAt( i ) );
				}
			}
			
			// A tilde was found in the range, so endIndex - 1 is valid here. For "ab~c~" over 0..5
			// the result is "abc-".
			if ( text.charAt( endIndex - 1 ) == '~' ) 
			{
				returnString.append( '-' );
			}
			
			return returnString.toString();
		}
	}
	
    /**
     * Arrange a piece of text into lines.
     * 
     * @param text The entire text to render.
     * @param maxWidthPixels Maximum width to calculate.
     * 
     * @return Vector of Strings, in order.
     */
    public Vector wrapText( String text, int maxWidthPixels ) {
        Vector lines = new Vector();

        int startIndex = 0;
        
        // last place where the line may be broken,
        // and how many characters of it stay on the line
        int lastSafeBreak = -1;
        // An offset of 0 drops the break character (a space or backslash) from the line, and an
        // offset of 1 keeps it (a hyphen, or a tilde shown as a hyphen).
        int breakOffset = 0;
        
        int desiredLineWidth = 0;
        
        // font in use at the current character, at the last break
        // and at the start of the current line
        int fontIndex = 0;
        int safeBreakFontIndex = 0;
        // The font at line start is written back as an escape prefix, so each line draws correctly
        // on its own.
        int lineFontIndex = 0;
        
        int textLength = text.length();
        
        // font used to draw the currently string char;
        // it is the same font by default
        BitmapFont f = this;
        
        // for every character in the string
        for ( int i = 0; i < textLength; i++) 
        {        
            char c = text.charAt( i );
            
            // escape for a font change
            if ( c == 167 )
            {
                // shift to the character specifying the font
                c = text.charAt( ++i );
                // and translate into internal font index
                fontIndex = c - 48;
                // zero corresponds to this font,
                // next digit corresponds to the first "fallback" font
                f = fontOf( fontIndex );
                // new font is set
                continue;
            }
            
            // don't count ~ character against us
            if ( c != '~' ) 
            {
                // Width accumulates the same way stringWidth measures it.
                desiredLineWidth += f.charWidth( c ) - f.spacing;
            }

            // account for padding after the last character
            int diff = desiredLineWidth + f.spacing;
            
            if ( c == ' ') 
            {
                // don't pad after a space
                diff -= f.charWidth( ' ' );
            } 
            else if ( c == '~') 
            {
                // a tilde like 'a~' will be rendered as 'a-', so account for that
                diff += f.charWidth( '-' ) - f.spacing;
            }
            
            // a backslash forces a line break
            if (diff > maxWidthPixels || c == '\\')
            {
                if ( c == '\\' ) 
                {
                    lastSafeBreak = i;
                    breakOffset = 0;
                    safeBreakFontIndex = fontIndex;
                } 
                else if ( lastSafeBreak < startIndex ) 
                {
                    // a character wider than the line stays on a line of its own
                    lastSafeBreak = ( i > startIndex ? i - 1 : i );
                    breakOffset = 1;
                    safeBreakFontIndex = fontIndex;
                }

                String line = substringNoTilde( text, startIndex, lastSafeBreak + breakOffset );
                
                if ( lineFontIndex > 0 )
                    line = "" + (char) 167 + String.valueOf( lineFontIndex ) + line;
                
                lines.addElement( line );
                desiredLineWidth = 0;
                // The loop rewinds to the break, and its increment resumes at the new startIndex.
                // Characters after the break, including font escapes, are measured again on the
                // new line.
                startIndex = lastSafeBreak + 1;
                lineFontIndex = fontIndex = safeBreakFontIndex;
                f = fontOf( fontIndex );
                i = lastSafeBreak;
            }
            else if ( c == ' ' ) 
            {
                // a safe break can be split without need to adjust padding or any parts
                lastSafeBreak = i;
                breakOffset = 0;
                safeBreakFontIndex = fontIndex;
            }
            else if ( c == '-' || c == '~' ) 
            {
                lastSafeBreak = i;
                breakOffset = 1;
                safeBreakFontIndex = fontIndex;
            }
        }
        
        // The remainder is always added, so empty text, or text ending in a backslash, produces a
        // final empty line.
        String line = substringNoTilde( text, startIndex, textLength );
        
        if ( lineFontIndex > 0 )
            line = "" + (char) 167 + String.valueOf( lineFontIndex ) + line;
        
        lines.addElement( line );

        return lines;
    }
    
    /**
     * To be called on a user message before adding it to a text field to 
     * display on screen.
     * 
     * @return Same message, converted to upper case including the
     *         supported accented characters.
     */
    public static String toUpperAccented( String message ) 
    {
        // Transform input to a string buffer so we can modify it.
        StringBuffer strMsg = new StringBuffer( message );
        
        char upper;
        char a;
        
        // go all the way to the end of the string once
        for ( int i = 0; i < strMsg.length(); i++ )
        {
            a = strMsg.charAt( i );
            
            // try uppercase
            upper = Character.toUpperCase( a );
            
            if ( upper != a ) 
            {
                strMsg.setCharAt( i, upper );
            }
            else 
            {
                // try accented characters
                for ( int c = 0; c < lowerAccents.length; c++ ) 
                {
                    if ( a == lowerAccents[c] ) 
                    { 
                        // Only characters that toUpperCase leaves unchanged are looked up here.
                        strMsg.setCharAt( i, upperAccents[c] ); 
                    }
                }
            }
        }
        
        // return this new string message
        return strMsg.toString();
    }
    
    //// VARIABLES /////////////////////////////////////////////////////////////

	//// final
	
	/** Line height. */
	public final int lineHeight;

	/** Spacing between chars. */
	public final int spacing;
	
	//// non-final
	
	/** Fonts selected by the digits 1 and up in a font change escape. */
	private BitmapFont[] fallbackFonts = null;
	
	/**
	 * When non-null, all measuring and drawing uses this font and ignores the glyph tables.
	 */
	private Font systemFont;
	
	private int color = 0, shadowColor = 0;
	
	/**
	 * 0 means no shadow, 1 a single shadow down and to the right, and 2 an outline. The bitmap
	 * path ignores color and shadow.
	 */
	private int shadowStyle = 0;
	
	/** Additional padding for string widths. */
	private int extraSpacing = 0;
	
	/** Glyph characters image. */
	private Image glyphImage = null;
	
	/** Number of pages with glyph tables. */
	private int pageCount = 0;
	
	/** Array of page ids. */
	private int[] pageIds = null;
	
	/** Glyph characters and their location in the given image. */
	private Marker[][] glyphs = null;
	
	/** Missing character marker. */
	private Marker fallbackGlyph = null;
	
	/**
	 * This array and upperAccents are parallel: entry i maps to entry i, so they must keep the
	 * same length and order.
	 */
	private final static char[] lowerAccents = { 231, 241, 234 };
	private final static char[] upperAccents = { 199, 209, 202 };
}
