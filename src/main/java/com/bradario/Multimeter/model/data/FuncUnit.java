/*
 * Display labels for the meter's measurement functions, returned by toString. The offline flash
 * parser stores them as each reading's Func text.
 */
package com.bradario.Multimeter.model.data;

public enum FuncUnit{
	
    DC		( "DC" ),
    AC		( "AC" ),
    OHM		( "RES"),
    F		( "CAP"),
    Hz		( "Hz" ),
	Percent ( "DUTY" ),
	Centigrade ( "TEMP" ),
	/**
	 * This shares the "TEMP" label with Centigrade, so the two differ only in the unit string the
	 * parser pairs with them.
	 */
	Fahrenheit ( "TEMP" ),
	Diode	( "DIODE" ),
	Continuity( "CONT" ), 
	HFEC	( "hFE" ),
	ADP     ( "ADP" ),
	NCV		( "NCV" );
	
	private String text;
	
	private FuncUnit(String str) {
		text = str;
	}
	
    @Override
    public String toString() {
        return text;
    }
}
