/*
 * Loads a level from a stream of shorts and then answers drawing and collision queries on it.
 * load() reads sprite and frame tile sets, a constants table and a draw-command stream. Commands
 * between a buffer-open (5) and a buffer-close (6) are drawn once into an offscreen image and
 * replaced by a single image command (16); the rest are kept in code for paint() to replay each
 * frame. It then reads the start position, screen margins, floor segments and zones that
 * findFloorY, hitZone, inZone and inTrigger scan. All of these walk their tables with the same
 * static cursors and scratch fields, so calls must not overlap, and load must finish before any
 * other method is used.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All level data lives in instance fields, while the cursors and scratch values are static and
 * shared by every instance.
 */
public final class Level {
    /**
     * Origin and size of the offscreen buffer opened by opcode 5; the origin also becomes the
     * position of the image command that replaces the buffered commands.
     */
    private static int originX;
    private static int originY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean flipped;
    /**
     * Non-null only while load() is between a buffer-open and a buffer-close, and this switches
     * load between drawing commands and storing them.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Nokia DirectGraphics over offscreenGraphics, which TileSet.drawFrameDirect draws into while
     * buffering.
     */
    private static DirectGraphics directGraphics;
    /**
     * Holds the old array only while addImage copies it into a larger one.
     */
    public Image[] spareImages;
    /**
     * Output of hitZone: the y at which the probe met the last overlapping zone it tested.
     */
    public static int landY;
    /**
     * Added to every drawn position in paint(), but not to clip rectangles.
     */
    public int drawOffsetX = 0;
    public int drawOffsetY = 0;
    /**
     * Set at the first enabled clip command, so only the clip in effect before it is saved and
     * later restored.
     */
    public boolean clipSaved;
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    public int startX = 0;
    public int startY = 0;
    /**
     * Defaults for the screen's right edge and floor; load() replaces them with 176 and 208 minus
     * margins read from the stream.
     */
    public int mapRight = 176;
    public int floorY = 208;
    /**
     * Rectangle of the zone with attribute 100; a triggerWidth of 0 means the level has none.
     */
    public int triggerX;
    public int triggerY;
    public int triggerWidth = 0;
    public int triggerHeight;
    /**
     * After load, the number of stored entries in code, not the declared stream length.
     */
    public short codeLength;
    public short[] code;
    public short constantCount;
    /**
     * Operands of 32000 and above index this table after subtracting 32000.
     */
    public short[] constants;
    public short spriteCount;
    public TileSet[] sprites;
    public short floorCount;
    /**
     * Five shorts per floor: x, y, width, id and an enable value that may be a constant reference.
     */
    public short[] floors;
    /**
     * Output of findFloorY: the id of the floor found, or -1.
     */
    public static short hitIndex;
    public short zoneCount;
    public short[] zones;
    public static short zoneAttribute;
    public short frameCount;
    public TileSet[] frames;
    /**
     * Images of closed offscreen buffers, indexed by the last operand of command 16.
     */
    public Image[] images;
    public short imageCount;
    /**
     * Scratch registers and cursors shared by load, paint and the queries; each call overwrites
     * them.
     */
    public static short scratchX;
    public static short scratchY;
    public static short scratchWidth;
    public static short scratchHeight;
    public static short codePos;
    public static short entryPos;
    public static short tempIndex;
    public static short tempFrame;

    /**
     * Sections carry no markers, so the stream must match this read order exactly; each count
     * decides how many shorts its section takes.
     */
    public final void load( DataInputStream in ) throws Throwable {
        // Drop the previous buffer and images before requesting collection, so the new allocations
        // have room.
        offscreenImage = null;
        this.imageCount = 0;
        this.images = null;
        System.gc();
        Thread.sleep( 20L );
        this.spriteCount = in.readShort();
        this.sprites = new TileSet[ this.spriteCount ];
        codePos = 0;

        while ( codePos < this.spriteCount ) {
            this.sprites[ codePos++ ] = TileSet.findImage( in.readShort() );
        }

        this.frameCount = in.readShort();
        this.frames = new TileSet[ this.frameCount ];
        codePos = 0;

        while ( codePos < this.frameCount ) {
            this.frames[ codePos++ ] = TileSet.findImage( in.readShort() );
        }

        this.constantCount = in.readShort();
        this.constants = new short[ this.constantCount ];
        codePos = 0;

        while ( codePos < this.constantCount ) {
            this.constants[ codePos++ ] = in.readShort();
        }

        // code is sized to the declared length, and stored entries never exceed it: buffered
        // commands store nothing, and a buffer pair declares 7 entries but stores 5.
        this.codeLength = in.readShort();
        this.code = new short[ this.codeLength ];
        codePos = 0;
        entryPos = 0;

        // While an offscreen buffer is open, commands are drawn into it; otherwise they are stored for paint()
        while ( entryPos < this.codeLength ) {
            // entryPos counts stream entries, opcode included, against the declared length. codePos
            // counts only the entries actually stored.
            short opcode = in.readShort();

            // While buffering, each command is drawn at once. The buffer's graphics are translated
            // by minus the origin, so with origin (40,100) a sprite at (50,110) lands at (10,10).
            // A trailing enable flag of 0 skips the draw but still consumes the operands.
            if ( offscreenImage != null ) {
                switch ( opcode ) {
                // Sprite: index, x, y, flag; always drawn as frame 0.
                case 0:
                    entryPos += 5;
                    tempIndex = in.readShort();
                    scratchX = in.readShort();
                    scratchY = in.readShort();

                    if ( in.readShort() != 0 ) {
                        this.sprites[ tempIndex ].drawFrameDirect( directGraphics, 0, scratchX, scratchY );
                    }

                    break;

                case 1:
                    entryPos += 8;
                    Level.setColorFromStream( offscreenGraphics, in );
                    scratchX = in.readShort();
                    scratchY = in.readShort();
                    scratchWidth = in.readShort();
                    scratchHeight = in.readShort();

                    if ( in.readShort() != 0 ) {
                        offscreenGraphics.drawRect( scratchX, scratchY, scratchWidth, scratchHeight );
                    }

                    break;

                case 2:
                    entryPos += 8;
                    Level.setColorFromStream( offscreenGraphics, in );
                    scratchX = in.readShort();
                    scratchY = in.readShort();
                    scratchWidth = in.readShort();
                    scratchHeight = in.readShort();

                    if ( in.readShort() != 0 ) {
                        offscreenGraphics.fillRect( scratchX, scratchY, scratchWidth, scratchHeight );
                    }

                    break;

                case 3:
                    entryPos += 8;
                    Level.setColorFromStream( offscreenGraphics, in );
                    short x1 = in.readShort();
                    short y1 = in.readShort();
                    scratchWidth = in.readShort();
                    scratchHeight = in.readShort();

                    if ( in.readShort() != 0 ) {
                        // Width and height act as the line's dx and dy from its start.
                        offscreenGraphics.drawLine( x1, y1, x1 + scratchWidth, y1 + scratchHeight );
                    }

                    break;

                case 4:
                    entryPos += 6;
                    scratchX = in.readShort();
                    scratchY = in.readShort();
                    scratchWidth = in.readShort();
                    scratchHeight = in.readShort();

                    if ( in.readShort() != 0 ) {
                        // Only the first enabled clip records the previous clip; later ones
                        // replace the clip but leave the saved one alone.
                        if ( !this.clipSaved ) {
                            this.savedClipX = offscreenGraphics.getClipX();
                            this.savedClipY = offscreenGraphics.getClipY();
                            this.savedClipWidth = offscreenGraphics.getClipWidth();
                            this.savedClipHeight = offscreenGraphics.getClipHeight();
                            this.clipSaved = true;
                        }

                        offscreenGraphics.setClip( scratchX, scratchY, scratchWidth, scratchHeight );
                    }

                    break;

                // A buffer-open inside an open buffer is ignored, and its five operands (10 bytes)
                // are skipped unread.
                case 5:
                    entryPos += 6;
                    in.skip( 10L );
                    break;

                // The finished image is appended to images, and its index becomes the fifth
                // operand of the command 16 emitted at buffer-open, completing 16, x, y, 0, index.
                case 6:
                    entryPos++;
                    this.code[ codePos++ ] = this.addImage( offscreenImage );
                    offscreenImage = null;
                    break;

                // Animated frame: index, x, y, frame number, flag.
                case 7:
                    entryPos += 6;
                    tempIndex = in.readShort();
                    scratchX = in.readShort();
                    scratchY = in.readShort();
                    tempFrame = in.readShort();

                    if ( in.readShort() != 0 ) {
                        this.frames[ tempIndex ].drawFrameDirect( directGraphics, tempFrame, scratchX, scratchY );
                    }

                    break;
                }
            } else {
                // The opcode and operands are copied verbatim, so constant references are resolved
                // only when paint runs.
                this.code[ codePos++ ] = opcode;

                switch ( opcode ) {
                case 0:
                    entryPos += 5;
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    break;

                case 4:
                    entryPos += 6;
                    this.code[ codePos++ ] = in.readShort();
                    scratchY = this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    scratchHeight = this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    // The clip's bottom edge becomes GameCanvas.bottomLimit even when the clip is
                    // disabled; y 20 with height 150 gives 170.
                    GameCanvas.bottomLimit = scratchY + scratchHeight;
                    break;

                case 5:
                    entryPos += 6;
                    // The stored opcode 5 is withdrawn, and command 16 with the buffer origin as
                    // its position is written in its place.
                    codePos--;
                    flipped = in.readShort() != 0;
                    originX = in.readShort();
                    originY = in.readShort();
                    bufferWidth = in.readShort();
                    bufferHeight = in.readShort();
                    offscreenImage = TileSet.createImage( bufferWidth, bufferHeight );
                    offscreenGraphics = offscreenImage.getGraphics();
                    offscreenGraphics.translate( -originX, -originY );
                    directGraphics = DirectUtils.getDirectGraphics( offscreenGraphics );
                    // Command 16's third operand is written as 0, and the matching buffer-close
                    // appends its fourth.
                    this.code[ codePos++ ] = 16;
                    this.code[ codePos++ ] = ( short )originX;
                    this.code[ codePos++ ] = ( short )originY;
                    this.code[ codePos++ ] = 0;
                    break;

                // Opcodes 1 to 3 store two colour shorts, then fall through to the five-operand
                // tail they share with opcode 7, so entryPos gains 8 for them and 6 for opcode 7.
                case 1:
                case 2:
                case 3:
                    entryPos += 2;
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                case 7:
                    entryPos++;
                    this.code[ codePos++ ] = in.readShort();
                    entryPos += 5;
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    this.code[ codePos++ ] = in.readShort();
                    break;

                // Outside a buffer, opcode 6 is stored alone with no operands, and paint() has no
                // case for it.
                case 6:
                    entryPos++;
                }
            }
        }

        // From here codeLength is the stored count, which paint uses as its loop bound.
        this.codeLength = codePos;
        this.startX = in.readShort();
        this.startY = in.readShort();
        // Margins are distances from the 176 by 208 screen edges; a right margin of 16 gives
        // mapRight 160.
        this.mapRight = 176 - in.readShort();
        this.floorY = 208 - in.readShort();
        this.floorCount = in.readShort();
        this.floors = new short[ this.floorCount * 5 ];
        codePos = 0;

        while ( codePos < this.floors.length ) {
            this.floors[ codePos++ ] = in.readShort();
        }

        this.zoneCount = in.readShort();
        // Each zone is five shorts: x, y, width, height and attribute. entryPos counts the fields
        // of the current zone.
        this.zones = new short[ this.zoneCount * 5 ];
        codePos = 0;
        entryPos = 0;

        while ( codePos < this.zones.length ) {
            this.zones[ codePos++ ] = in.readShort();

            // At a zone's fifth field, an attribute of 100 copies that zone's rectangle into the
            // trigger, and a later such zone replaces an earlier one.
            if ( entryPos++ == 4 ) {
                if ( this.zones[ codePos - 1 ] == 100 ) {
                    this.triggerX = this.zones[ codePos - 5 ];
                    this.triggerY = this.zones[ codePos - 4 ];
                    this.triggerWidth = this.zones[ codePos - 3 ];
                    this.triggerHeight = this.zones[ codePos - 2 ];
                }

                entryPos = 0;
            }
        }

        // Request collection again now that the temporary buffer objects are out of use.
        System.gc();
        Thread.sleep( 20L );
    }

    /**
     * Builds the colour from two shorts, high then low, masking the low one so its sign bit cannot
     * spill upward; 0x00FF and 0x8000 give 0xFF8000.
     */
    private static void setColorFromStream( Graphics g, DataInputStream in ) throws Exception {
        g.setColor( in.readShort() << 16 | in.readShort() & 0xFFFF );
    }

    /**
     * Appends an image and returns its index. The array starts at 4 slots and grows by 4 when
     * full, copying only the filled slots.
     */
    private short addImage( Image image ) {
        if ( this.images == null || this.imageCount == this.images.length ) {
            if ( this.imageCount > 0 ) {
                this.spareImages = this.images;
                this.images = new Image[ this.spareImages.length + 4 ];
                System.arraycopy( this.spareImages, 0, this.images, 0, this.imageCount );
            } else {
                this.images = new Image[4];
            }

            this.spareImages = null;
        }

        this.images[ this.imageCount ] = image;
        return this.imageCount++;
    }

    // Values from 32000 upward refer to entries of the constants table
    private short nextCode() {
        // Reads the next stored operand and advances codePos; 32003 reads constants[3]. Since a
        // short tops out at 32767, at most 768 constants can be referenced.
        short value;

        if ( ( value = this.code[ codePos++ ] ) >= 32000 ) {
            value = this.constants[ value - 32000 ];
        }

        return value;
    }

    /**
     * The same constant lookup as nextCode, for a value not read from code.
     */
    private int resolveConstant( int value ) {
        if ( value >= 32000 ) {
            value = this.constants[ value - 32000 ];
        }

        return value;
    }

    private void setColorFromCode( Graphics g ) {
        // Same two-short layout as setColorFromStream; these entries are used raw, without
        // constant lookup.
        g.setColor( this.code[ codePos++ ] << 16 | this.code[ codePos++ ] & 0xFFFF );
    }

    /**
     * Replays code on each call, adding the draw offset to positions. At the end it restores the
     * clip saved at the first enabled clip command.
     */
    public final void paint( Graphics g ) {
        codePos = 0;

        for ( this.clipSaved = false; codePos < this.codeLength; ) {
            // Each case must read exactly the operands load stored for its opcode, or every later
            // command is misread.
            switch ( this.code[ codePos++ ] ) {
            case 0:
                tempIndex = this.nextCode();
                scratchX = this.nextCode();
                scratchY = this.nextCode();

                if ( this.nextCode() != 0 ) {
                    this.sprites[ tempIndex ].drawFrame( 0, scratchX + this.drawOffsetX, scratchY + this.drawOffsetY );
                }

                break;

            case 1:
                this.setColorFromCode( g );
                scratchX = this.nextCode();
                scratchY = this.nextCode();
                scratchWidth = this.nextCode();
                scratchHeight = this.nextCode();

                if ( this.nextCode() != 0 ) {
                    g.drawRect( scratchX + this.drawOffsetX, scratchY + this.drawOffsetY, scratchWidth, scratchHeight );
                }

                break;

            case 2:
                this.setColorFromCode( g );
                scratchX = this.nextCode();
                scratchY = this.nextCode();
                scratchWidth = this.nextCode();
                scratchHeight = this.nextCode();

                if ( this.nextCode() != 0 ) {
                    g.fillRect( scratchX + this.drawOffsetX, scratchY + this.drawOffsetY, scratchWidth, scratchHeight );
                }

                break;

            case 3:
                this.setColorFromCode( g );
                int x = this.nextCode() + this.drawOffsetX;
                int y = this.nextCode() + this.drawOffsetY;
                scratchWidth = this.nextCode();
                scratchHeight = this.nextCode();

                if ( this.nextCode() != 0 ) {
                    g.drawLine( x, y, x + scratchWidth, y + scratchHeight );
                }

                break;

            case 4:
                scratchX = this.nextCode();
                scratchY = this.nextCode();
                scratchWidth = this.nextCode();
                scratchHeight = this.nextCode();

                if ( this.nextCode() != 0 ) {
                    if ( !this.clipSaved ) {
                        this.savedClipX = g.getClipX();
                        this.savedClipY = g.getClipY();
                        this.savedClipWidth = g.getClipWidth();
                        this.savedClipHeight = g.getClipHeight();
                        this.clipSaved = true;
                    }

                    g.setClip( scratchX, scratchY, scratchWidth, scratchHeight );
                }

                break;

            case 7:
                tempIndex = this.nextCode();
                scratchX = this.nextCode();
                scratchY = this.nextCode();
                tempFrame = this.nextCode();

                if ( this.nextCode() != 0 ) {
                    this.frames[ tempIndex ].drawFrame( tempFrame, scratchX + this.drawOffsetX, scratchY + this.drawOffsetY );
                }

                break;

            // Image of a closed buffer: x, y, flip flag, image index. Anchor 0 is taken as
            // TOP|LEFT, so the image's top-left sits at the point.
            case 16:
                scratchX = this.nextCode();
                scratchY = this.nextCode();
                flipped = this.nextCode() != 0;
                tempIndex = this.nextCode();
                g.drawImage( this.images[ tempIndex ], this.drawOffsetX + scratchX, this.drawOffsetY + scratchY, 0 );
            }
        }

        if ( this.clipSaved ) {
            g.setClip( this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight );
        }
    }

    /**
     * Returns the y of the nearest enabled floor strictly below checkY whose span [x, x+width)
     * holds x, or floorY if none is nearer. With floorY 190, floors at 120 and 150 and checkY 130,
     * the floor at 120 fails y > 130 and 150 beats 190, so 150 is returned. On equal y the earlier
     * floor wins, because the test is strict.
     */
    public final int findFloorY( int x, int checkY ) {
        int resultY = this.floorY;
        codePos = 0;
        hitIndex = -1;

        for ( entryPos = 0; entryPos < this.floorCount; entryPos++ ) {
            scratchX = this.floors[ codePos++ ];
            scratchY = this.floors[ codePos++ ];
            scratchWidth = this.floors[ codePos++ ];
            tempIndex = this.floors[ codePos++ ];
            // Because the enable value can be a constant reference, a floor can be switched
            // through the constants table.
            tempFrame = ( short )this.resolveConstant( this.floors[ codePos++ ] );

            if ( tempFrame != 0 &&
                 scratchX <= x && x < scratchX + scratchWidth &&
                 scratchY > checkY && scratchY < resultY ) {
                resultY = scratchY;
                hitIndex = tempIndex;
            }
        }

        return resultY;
    }

    /**
     * Tests the vertical segment from y to y+range at column x against each zone and returns true
     * at the first overlapping zone that is active: attribute 0 always, others as
     * GameCanvas.checkHit decides. landY changes for every overlapping zone tested, including ones
     * checkHit rejects.
     */
    public final boolean hitZone( int x, int y, int range ) {
        codePos = 0;

        for ( entryPos = 0; entryPos < this.zoneCount; entryPos++ ) {
            scratchX = this.zones[ codePos++ ];
            scratchY = this.zones[ codePos++ ];
            scratchWidth = this.zones[ codePos++ ];
            scratchHeight = this.zones[ codePos++ ];
            zoneAttribute = this.zones[ codePos++ ];

            if ( scratchX <= x && x < scratchX + scratchWidth &&
                 scratchY <= y + range && y <= scratchY + scratchHeight ) {
                // A segment starting inside the zone lands at y. Otherwise it lands midway between
                // the zone top and the lower of segment end and zone bottom: top 100, height 40, y
                // 90 and range 20 give min(110, 140) = 110 and (100 + 110) >> 1 = 105.
                if ( y >= scratchY ) {
                    landY = y;
                } else {
                    scratchHeight = ( short )Math.min( y + range, scratchY + scratchHeight );
                    landY = scratchY + scratchHeight >> 1;
                }

                if ( zoneAttribute == 0 ) {
                    return true;
                }

                if ( GameCanvas.checkHit( zoneAttribute ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Point test with half-open edges on both axes, while hitZone's bottom edge is inclusive; the
     * attribute rule is the same.
     */
    public final boolean inZone( int x, int y ) {
        codePos = 0;

        for ( entryPos = 0; entryPos < this.zoneCount; entryPos++ ) {
            scratchX = this.zones[ codePos++ ];
            scratchY = this.zones[ codePos++ ];
            scratchWidth = this.zones[ codePos++ ];
            scratchHeight = this.zones[ codePos++ ];
            zoneAttribute = this.zones[ codePos++ ];

            if ( scratchX <= x && x < scratchX + scratchWidth &&
                 scratchY <= y && y < scratchY + scratchHeight ) {
                if ( zoneAttribute == 0 ) {
                    return true;
                }

                if ( GameCanvas.checkHit( zoneAttribute ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A zero triggerWidth means there is no trigger, so no overlap test runs. Both rectangles are
     * passed as two corners.
     */
    public final boolean inTrigger( int x, int y, int width, int height ) {
        return this.triggerWidth != 0 &&
                Game.rectsOverlap( x, y, x + width, y + height, this.triggerX, this.triggerY, this.triggerX + this.triggerWidth, this.triggerY + this.triggerHeight );
    }

    /**
     * Drops the per-level tables, so load must run again before paint or any query.
     */
    public final void release() {
        this.spareImages = null;
        this.frames = null;
        this.sprites = null;
        this.constants = null;
        this.zones = null;
        this.floors = null;
        this.code = null;
    }
}
