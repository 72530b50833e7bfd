package com.calleren.activities

import com.getcapacitor.Plugin

import java.util.ArrayList

//arrayList class for plugin
class PluginList:ArrayList<Class<out Plugin>>(){
    //checking whether a plugin is in the ArrayList
    override fun contains(element: Class<out Plugin>): Boolean {
        // Forwards to ArrayList, so membership uses Class equality; a plugin class added twice
        // reports true until every copy is removed.
        return super.contains(element)
    }

    //returning the length of array
    override val size: Int
        get() = super.size

    //returning the index of any occurring plugin
    override fun indexOf(element: Class<out Plugin>): Int {
        return super.indexOf(element)
    }

    //returning the last most index of any occurrence plugin
    override fun lastIndexOf(element: Class<out Plugin>): Int {
        return super.lastIndexOf(element)
    }
    //removing an element item from index
    override fun removeAt(index: Int): Class<out Plugin> {
        return super.removeAt(index)
    }

    //removing an element item from plugin
    override fun remove(element: Class<out Plugin>): Boolean {
        // Removes only the first matching entry and returns false when the class is absent.
        return super.remove(element)
    }
}
