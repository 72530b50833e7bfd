/*
 * Activity that loads native-lib when the class is first initialized and shows the test_activity
 * layout. It keeps a reference to the layout's location text view.
 */
package com.calleren.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calleren.R

class TestActivity: AppCompatActivity() {
    private var txtLocation: TextView? = null

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    external fun calculateSPC(floorid:String, pos:String, apiKey:String):String
    /**
     * The external functions are bound to native-lib code. Calling one whose native symbol isn't
     * found throws UnsatisfiedLinkError.
     */
    external fun initializeCPPLib(apiKey:String,jsonData:String):Boolean
    external fun deleteCPPCache(apiKey:String) :Boolean
    external fun doesFileExists(apiKey:String) :Boolean
    external fun calculateSPCXYF(floorid: Int, x: Float, y: Float, quickLink:String, apiKey:String):String
    companion object {
        init {
            // Runs once, when the class is initialized, so the library is loaded before any
            // instance can call an external function. A missing library throws
            // UnsatisfiedLinkError.
            System.loadLibrary("native-lib")
        }
    }

    /**
     * add and add2 return the same Int sum. Overflow wraps, so Int.MAX_VALUE + 1 gives
     * Int.MIN_VALUE.
     */
    fun add(
        x: Int,
        y: Int
    ): Int {
        return x + y
    }

    fun add2(x:Int,y:Int):Int{
        return x+y
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_activity)

        // Null until onCreate runs. It is also null if the layout has no view with this id.
        txtLocation=findViewById<TextView>(R.id.txt_location)
    }



}
