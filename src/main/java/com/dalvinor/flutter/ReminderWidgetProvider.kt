/*
 * Twelve size classes share one update path. An onUpdate for any size redraws every placed widget
 * of every size through ReminderWidgetHelper.refresh, and the ids passed in go unused. The
 * subclasses add nothing but a distinct class, which gives each size its own component name for
 * refresh to look up.
 */
package com.dalvinor.flutter

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import app.channel.ReminderWidgetHelper

/**
 * The reminder widget. Every size shows the same views, drawn by ReminderWidgetHelper.
 */
open class ReminderWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The given ids are not used; refresh finds every placed id of every size itself.
        ReminderWidgetHelper.refresh(context)
    }
}

class ReminderWidgetProvider1x1 : ReminderWidgetProvider()
class ReminderWidgetProvider1x2 : ReminderWidgetProvider()
class ReminderWidgetProvider1x3 : ReminderWidgetProvider()
class ReminderWidgetProvider1x4 : ReminderWidgetProvider()
class ReminderWidgetProvider2x1 : ReminderWidgetProvider()
class ReminderWidgetProvider2x2 : ReminderWidgetProvider()
class ReminderWidgetProvider2x3 : ReminderWidgetProvider()
class ReminderWidgetProvider2x4 : ReminderWidgetProvider()
class ReminderWidgetProvider3x1 : ReminderWidgetProvider()
class ReminderWidgetProvider3x2 : ReminderWidgetProvider()
class ReminderWidgetProvider3x3 : ReminderWidgetProvider()
class ReminderWidgetProvider3x4 : ReminderWidgetProvider()
