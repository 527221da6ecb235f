package es.teltadex.boveda;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // El plugin se registra ANTES de super.onCreate.
        registerPlugin(EstadosPlugin.class);
        // The bridge is built here, so registration must already be done.
        super.onCreate(savedInstanceState);
    }
}
