/*
 * Shows or removes a status-bar notification under notif_id. When is_notif is true, it builds a
 * notification that opens cls on tap and posts it. When is_notif is false, it cancels whatever is
 * shown under that id and ignores every other argument.
 */
package com.norvetro.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notif {
	
public static void mNotification(final Context context, 
			int notif_id,	//номер сообщения
			final Class<?> cls,	//активность, открываемая по нажатию
			boolean is_notif,	//есть уведомление или нет
			int smallIcon,
			int number,			//цифра, сколько уведомлений
			String tickerText,
			String text, 
			String title, 
			boolean vibrate,	//включать вибрацию?
			boolean sound,		//включать звук?
			boolean lights,		//включать светодиоды?
			int flags) {		//флаг
		
		final NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if(is_notif){
			Notification notif = new Notification(smallIcon, tickerText,
					System.currentTimeMillis()
					);
			
			Intent notificationIntent = new Intent(context, cls);
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
	    	        notificationIntent, 0);
	        notif.setLatestEventInfo(context, 
	        		title, text, pendingIntent);
	        
	        // Each requested effect is OR-ed into defaults, so any mix of vibrate, sound and
	        // lights can be on.
	        if(vibrate)
	        	notif.defaults |= Notification.DEFAULT_VIBRATE;
	        
	        if(sound)
	        	notif.defaults |= Notification.DEFAULT_SOUND;
	        
	        if(lights)
	        	notif.defaults |= Notification.DEFAULT_LIGHTS;
	        
			notif.number = number;
			// flags is assigned, not OR-ed, so the caller's value replaces any flags set on the
			// notification before.
			notif.flags = flags;
			
			manager.notify(notif_id, notif);
		} else
			manager.cancel(notif_id);
	}
	
}
