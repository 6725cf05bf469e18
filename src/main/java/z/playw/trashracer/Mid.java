package z.playw.trashracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import sprite.Engine;
import sprite.GameCanvas;

public class Mid extends MIDlet implements Runnable{

	public static final int PAD[] = {
		35, 0, 45, 0, 44, 10, 144, 10, 44, -5
	};
    public static byte[] coord = {
		1,0,1,0,1,0,1,0,1,3,1,3,1,3,1,4,1,2
	};
    
    public static final int MIEXT = 0;
    public static final int GW = 1;
    
	public static Mid instance;
	public static Display display;

	public static Thread thread;
	public static GameCanvas gameCanvas;
	
	public static final int[] dimsA = {
		180,29
	};
	public static final int[] origin = {0,0};
	public static final int[] sizeA = {
		64,64
	};
    public static final byte[] levelData = {
        -10,2,10,2,0,2,-10,36,10,36,0,36,-10,19,10,19,-8,11,8,17,-2,13,-26,33,-9,37,-19,36,-18,21,-1,27,-6,11,5,23,0,15,-38,21,-29,32,-34,27,-22,16,-12,28,5,5,5,21,5,14,-40,5,-40,21,-40,14,-17,5,-17,21,8,10,0,20,3,15,-26,0,-35,10,-32,4,-10,3,-20,15,8,12,-8,17,1,15,-12,-8,-26,-4,-19,-6,
        -3,-1,-17,9,9,17,-9,17,0,17,9,-15,-9,-15,0,-15,9,0,-9,0,8,17,-8,13,0,16,26,-4,10,-9,18,-7,18,9,1,-1,1,20,-8,10,-4,14,36,10,27,0,32,4,20,15,14,2,-5,21,-5,5,-5,13,40,21,40,5,40,13,18,21,18,5,-4,21,5,11,0,14,29,32,39,22,34,29,11,27,20,15,-8,
        17,7,11,1,13,9,37,26,32,19,35,0,28,17,21
    };
	public static final int[] sizeB = {
		208,208
	};
	public static final int[] sizeC = {
		85,85
	};
    public static final byte[] pathData = {
        17,0,13,5,6,8,0,10,-8,10,-14,8,-14,-8,-8,-10,0,-10,6,-8,13,-5,17,0
    };
    public static final short[] obstacleData = {
        3,9,25,18,97,28,94,51,96,2,94,25,26,5,43,9,128,47,201,39,3,36,29,47,45,36,71,47
    };
    public static final short[] laneData = {
        15,43,34,43,14,20,53,43,72,43
    };
    public static final short[] trackData = {
        93,43,100,43,14,20,107,43,114,43
    };
	public static final int[] insets = {
		8,10,10
	};
	public static final int[] dimensions = {
		68,83
	};

	static {
		int[] vectors = {
			1,2,3,0,4
		};

		int[] distances = {
			0,14,10,-10,0
		};

		//offsets
		byte[] offsets = {
			-8,0,7,3,0,8,4,15
		};

		int[] colImg = {
			52,170,35,sizeA[1]+sizeC[1]+6
		};

		short[] magnetData = {
			7,34,74,18,84,34,39,18
		};
	}


	public void startApp() {
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);
			thread = new Thread(this);
			thread.start();
		} 
		if (gameCanvas!=null) {
			display.setCurrent(gameCanvas);
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		Engine.getInstance().halt();
		GameCanvas.shutdown();
		if (Mid.gameCanvas!=null) {
			Mid.gameCanvas.release(true);
			Mid.gameCanvas.dispose(true);
		}
		Mid.gameCanvas = null;
	}

	public final void exit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
		Mid.instance = null;
	}

	public void pauseApp() {
		if (Mid.gameCanvas!=null) {
			Mid.gameCanvas.hideNotify();
		}
	}

	public void run(){
		loadSettings();
		if (Mid.gameCanvas==null) {
			Mid.gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
		}
		Mid.gameCanvas.runLoop();
		// after the host's own destroyApp there is nothing left to end
		if (Mid.gameCanvas!=null) {
			exit();
		}
	}
    
    // --- application data storage
    
    static final int MAX_SCORES  = 5;
    
    public static String userId         = "";
    public static String userName       = "";
    public static String userExtra      = "";
    public static String userToken      = "";
    public static long userTime         = 0L;
    public static int scores[]          = null;
    public static final int initialScores[] = {
        50000, 30000, 20000, 15000, 10000
    };
    public static int bestScore         = 0;
    
    public static short[] langOrder = { 0, 1, 2, 3, 4 };
    public static final String[] langIds  = { "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" },
                                 langs    = { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" };
    public static String[] locales        = {        "en",      "fr",       "de",      "it",       "es" };
    
    public static int dialCodeIndex     = -1; // invalid
    
    public static final String RECORD_USER_DATA = "ud";

    public static void saveState(){
    	try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            dos.write( toPrefixedBytes( userId ) );
            dos.write( toPrefixedBytes( userName ) );
            dos.write( toPrefixedBytes( userToken ) );
            dos.writeLong( userTime );
            dos.writeInt( dialCodeIndex );
            for( int i = 0; i < MAX_SCORES; ++i )
                dos.writeInt( scores[i] );
            dos.writeInt( bestScore );
            writeRecord( RECORD_USER_DATA, baos );
            dos.close();
            baos.close();
    	} catch( Exception ex ){
    		ex.printStackTrace();
    	}
    }
    
    public static void loadState()
    {
        scores = new int[MAX_SCORES];
        try {
            DataInputStream dis = openRecord( RECORD_USER_DATA );
            userId = readPrefixedString( dis );
            userName = readPrefixedString( dis );
            userToken = readPrefixedString( dis );
            userTime = dis.readLong();
            dialCodeIndex = dis.readInt();
            for( int i = 0; i < MAX_SCORES; ++i )
                scores[i] = dis.readInt();
            bestScore = dis.readInt();
        } catch( Exception ex ) {
            userId = "";
            userName = "";
            userToken = "";
            userTime = System.currentTimeMillis();
            dialCodeIndex = -1; // invalid value
            for( int i = 0; i < MAX_SCORES; ++i )
                scores[i] = initialScores[i];
            bestScore = 0;

            saveState();
        }
    }
    
    // --- application properties
    
    static final String PROP_VERSION      = "MIDlet-Version";
    static final String PROP_PWCU         = "pw_cu";
    static final String PROP_ZEDID        = "zedid";
    static final String PROP_PG_SERVER    = "pg_server";
    static final String PROP_PG2_SERVER   = "pg2_server";
    static final String PROP_PG2_PORT     = "pg2_port";
    static final String PROP_SFLAGS       = "sflags";
    
    public static String apn;
    
    public static String version;
    
    public static String pgServer;
    public static String miextUrl, gwUrl;
    
    public static boolean sessionOK     = false; // session information is available
    public static boolean sessionReady  = false; // session information is ready
    
    public static boolean summaryEnabled   = false;
    public static boolean leaderbEnabled   = true;
    public static boolean statusEnabled    = true;
    public static boolean sessionVip;
    public static boolean uploadEnabled    = true;
    
    public static void loadSettings()
    {
        loadState();

        version = instance.getAppProperty( Mid.PROP_VERSION );
        Mid.apn = instance.getAppProperty( Mid.PROP_PWCU );
        if( Mid.apn == null )
            Mid.apn = "NONE";
        Mid.userId = instance.getAppProperty( Mid.PROP_ZEDID );
        Mid.pgServer = instance.getAppProperty( Mid.PROP_PG_SERVER );
        instance.getAppProperty( Mid.PROP_PG2_SERVER );
        instance.getAppProperty( Mid.PROP_PG2_PORT );

        String flags = instance.getAppProperty( Mid.PROP_SFLAGS );

        if( Mid.userId != null && Mid.pgServer != null ){
            sessionOK = true;
            sessionReady = true;
        }
        
        if( flags != null && flags.length() >= 4 ){
            if( sessionOK )
                sessionOK = ( flags.charAt( 0 ) == '1' );

            summaryEnabled = ( flags.charAt( 1 ) == '1' );
            leaderbEnabled = ( flags.charAt( 2 ) == '1' );
            statusEnabled = ( flags.charAt( 3 ) == '1' );
        }
        
        filterTrackData();

        miextUrl = getServerUrl( Mid.MIEXT );
        gwUrl = getServerUrl( Mid.GW );

        if( dialCodeIndex == -1 ) {
            if( detectCountry() != -1 )
                saveState();
        }
    }
    
    public static void filterTrackData() {
        // without a session, entries of type 13 become 26;
        // unless summaries are enabled, the entry of type 14 is dropped
        // and the row shrinks by one.
        short[] dst = new short[ GameCanvas.tileRows[0].length - ( summaryEnabled ? 0 : 1 ) ];
        int count = 0;

        for( int i = 0; i < GameCanvas.tileRows[0].length; ++i ) {
            if( !sessionOK && GameCanvas.tileRows[0][i] == 13 )
                GameCanvas.tileRows[0][i] = 26;

            if( summaryEnabled || GameCanvas.tileRows[0][i] != 14 )
                dst[ count++ ] = GameCanvas.tileRows[0][i];
        }
        GameCanvas.tileRows[0] = dst;
    }
    
    public static String getServerUrl( int type )
    {
        StringBuffer sb = new StringBuffer( "http://" );
        sb.append( Mid.pgServer );

        sb.append( "/pg/" );

        switch( type ) {
            case MIEXT: sb.append( "miext" ); break;
            case GW: sb.append( "gw" ); break;
        }

        return sb.toString();
    }
    
    public static int detectCountry()
    {
        if( Mid.userId == null )
            return -1;
        final int prefix = Integer.parseInt( Mid.userId.substring( 0, 3 ) );
        switch( prefix ) {
            case 1: case 44: case 27: case 353: dialCodeIndex = 0; break; // en
            case 33: dialCodeIndex = 1; break; // fr
            case 49: dialCodeIndex = 2; break; // de
            case 34: dialCodeIndex = 4; break; // es
            case 39: dialCodeIndex = 3; break; // it
        }
        return dialCodeIndex;
    }
    
    // --- application utilities ---
    
    public static void writeRecord( String recId, ByteArrayOutputStream baos ){
        saveRecord( recId, baos.toByteArray() );
        try {
            baos.close();
        } catch( IOException ioe ){
            ioe.printStackTrace();
        }
    }
    
    public static void saveRecord( String recId, byte[] record ){
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( recId, true );
            RecordEnumeration re = rs.enumerateRecords( null, null, false );
            while( re.hasNextElement() )
                rs.deleteRecord( re.nextRecordId() );

            byte[] encrypted = Mid.encrypt( record );
            rs.addRecord( encrypted, 0, encrypted.length );
        } catch( Exception ex ){
            ex.printStackTrace();
        } finally {
            try {
                if( rs != null )
                    rs.closeRecordStore();
            } catch( Exception ex ){
                ex.printStackTrace();
            }
        }
    }
    
    public static DataInputStream openRecord( String recId ){
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( recId, false );
            RecordEnumeration re = rs.enumerateRecords( null, null, false );
            byte[] decrypted = Mid.decrypt( re.nextRecord() );
            return new DataInputStream( new ByteArrayInputStream( decrypted ) );
        } catch( Exception ex ){
            return null;
        } finally {
            try {
                if( rs != null )
                    rs.closeRecordStore();
            } catch( Exception ex ){}
        }
    }
    
    public static String readString( ByteArrayInputStream bais ){
        String s = null;

        try {
            DataInputStream dis = new DataInputStream( bais );
            s = readPrefixedString( dis );
            dis.close();
        } catch( Exception ex ){
            ex.printStackTrace();
        }
        return s;
    }
    
    public static String readPrefixedString( DataInputStream dis ){
        try {
            final int len = dis.readUnsignedByte();
            if( len <= 0 )
                return "";

            final byte[] b = new byte[len];
            for( int i = 0; i < b.length; ++i )
                b[i] = dis.readByte();
            return new String( b, "UTF-8" );
        } catch( Exception ex ){} // IOException, EOFException

        return "";
    }
    
    public static byte[] toPrefixedBytes( String s ){
        if( s == null )
            s = "";

        byte[] b;
        try {
            b = s.getBytes( "UTF-8" );
        } catch( Exception ex ){
            b = s.getBytes();
        }

        byte[] ret = new byte[b.length + 1];
        ret[0] = (byte)b.length;
        for( int i = 0; i < b.length; ++i )
            ret[i + 1] = b[i];
        return ret;
    }
    
    // --- XTEA
    
    public static int[] K = { 0x01234567, 0x89abcdef, 0xfedcba98, 0x76543210 };
    private static final int DELTA = 0x61c88647;

    public static final byte[] encrypt( byte[] input ) {
        int blocks = input.length / 8;
        final int partial = input.length % 8;
        if( partial > 0 )
            ++blocks;

        final byte[] buffer = new byte[blocks * 8];
        System.arraycopy( input, 0, buffer, 0, input.length );

        final byte[] output = new byte[buffer.length];
        for( int x = 0; x < blocks; ++x )
            System.arraycopy( calculateXTEA( buffer, x * 8, false ), 0, output, x * 8, 8 );

        return output;
    }

    public static final byte[] calculateXTEA( byte[] buffer, int offset, boolean decrypt ) {
        int y = buffer[offset++] & 0xff;
        y |= ( buffer[offset++] & 0xff ) << 8;
        y |= ( buffer[offset++] & 0xff ) << 16;
        y |= ( buffer[offset++] ) << 24;
        
        int z = buffer[offset++] & 0xff;
        z |= ( buffer[offset++] & 0xff ) << 8;
        z |= ( buffer[offset++] & 0xff ) << 16;
        z |= ( buffer[offset] ) << 24;

        int sum, i;
        if( !decrypt ) {
            sum = 0;
            for( i = 32; i-- > 0; ) {
                y += (z << 4 ^ z >> 5) + z ^ sum + K[sum & 3];
                sum -= DELTA;
                z += (y << 4 ^ y >> 5) + y ^ sum + K[(sum >> 11) & 3];
            }

        } else {
            sum = 0xc6ef3720;
            for( i = 32; i-- > 0; ) {
                z -= (y << 4 ^ y >> 5) + y ^ sum + K[(sum >> 11) & 3];
                sum += DELTA;
                y -= (z << 4 ^ z >> 5) + z ^ sum + K[sum & 3];
            }
        }

        final byte[] output = new byte[8];
        output[0] = (byte)y;
        output[1] = (byte)( y >>> 8 );
        output[2] = (byte)( y >>> 16 );
        output[3] = (byte)( y >>> 24 );
    
        output[4] = (byte)z;
        output[5] = (byte)( z >>> 8 );
        output[6] = (byte)( z >>> 16 );
        output[7] = (byte)( z >>> 24 );

        return output;
    }

    public static byte[] decrypt( byte[] input ){
        final byte[] output = new byte[input.length];
        final int blocks = input.length / 8;
        for( int x = 0; x < blocks; ++x )
            System.arraycopy( calculateXTEA( input, x * 8, true ), 0, output, x * 8, 8 );
        return output;
    }
    
    public static final String toHex( byte[] data, boolean addSpaces ) {
        final StringBuffer buffer = new StringBuffer( data.length * 2 );
        for( int i = 0; i < data.length; ++i ) {
            final int value = data[i] & 0xff;
            if( value < 16 )
                buffer.append( '0' );
            buffer.append( Integer.toHexString( value ) );
            if( addSpaces )
                buffer.append( ' ' );
        }
        return buffer.toString().toUpperCase();
    }
    
    // maps device key codes to internal key characters
    public static char mapKeyCode( int keyCode ){
        switch( keyCode ){
            case -1: return '\u0005';
            case -2: return '\u0006';
            case -3: return '\u0003';
            case -4: return '\u0004';
            case -5: return '\u0002';
            case -6: return '\0';
            case -7: return '\u0001';
            case -8: return '\t';
            default: return '\b';
        }
    }
}
