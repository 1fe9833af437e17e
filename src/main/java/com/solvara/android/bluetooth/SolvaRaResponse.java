package com.solvara.android.bluetooth;

// SKELETON placeholder: replaced by the bluetooth helper.
public class SolvaRaResponse {
}
