/*
 * Handles an incoming deep link by reading the ip, pos, port and key query parameters and checking
 * that key equals the CRC32 of the link text. The hashed text runs from after the scheme up to and
 * including the last '='. When every check passes, it starts InizioActivity with the IP, the port
 * plus 100 and the position as extras. Every path ends by finishing this activity, so it never
 * stays on screen.
 */
package it.dalnevia.burracoconamici.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import utils.Logger;

import it.dalnevia.burracoconamici.InizioActivity;

import java.util.zip.CRC32;

public class DeepLink extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if(data == null){
            finish();
            return ;
        }
        Logger.log("ACTION:" + action);
        Logger.log(data.toString());
        // The link is parsed a second time from its string form, and only this copy is used for
        // reading parameters.
        Uri uri = Uri.parse(data.toString());
        if ( uri == null) {
            finish();
            return ;
        }
        uri.getQueryParameterNames();
        String ip = uri.getQueryParameter ( "ip" );
        String pos = uri.getQueryParameter ( "pos" );
        String xport = uri.getQueryParameter ( "port" );
        String key = uri.getQueryParameter ( "key" );

        // A missing, empty or non-numeric port leaves nport at 0, which later fails the nport > 0
        // test. A bad key likewise leaves xkey at 0.
        int nport = 0;
        try {
            if ( xport != null && xport.length() > 0)
                nport = Integer.parseInt ( xport );
        } catch ( Exception ignore ) {

        }
        long xkey = 0;
        try {
            if ( key != null && key.length() > 0)
                xkey = Long.parseLong ( key );
        } catch ( Exception ignore ) {
        }

        // the key must be the CRC32 of the link without scheme, up to the last '='
        CRC32 crc = new CRC32 ();
        int idx = data.toString().lastIndexOf('=');
        String result = "BCA";
        if ( idx >= 0 && data.toString().startsWith ( "https://"))
            result = data.toString().substring ( 8, idx +1);
        else if ( idx >= 0 && data.toString().startsWith ( "bca://" ))
            result = data.toString().substring ( 6, idx +1);
        Logger.log ( "Strigna del crc = " + result );

        crc.update ( result.getBytes() );
        Logger.log ( xkey + " " + crc.getValue ());

        // The link is accepted only if the ip is longer than 8 characters, pos is exactly one
        // character, port and key are positive, and the key matches the computed CRC.
        if ( ip != null && ip.length() > 8 &&
                pos != null && pos.length() == 1 &&
                nport > 0 &&
                xkey > 0 &&
                crc.getValue () == xkey ){
            // Example: a link port of 5000 reaches InizioActivity as 5100.
            nport += 100;
            Intent myIntent = new Intent ( this, InizioActivity.class );
            myIntent.putExtra ( "IP", ip);
            myIntent.putExtra ( "PORTA", nport);
            myIntent.putExtra ( "POS", pos);
            startActivity ( myIntent );
        }
        finish();
    }
}
