/*
 * Empty marker interface that the other event callback interfaces extend.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface ViewEvents
