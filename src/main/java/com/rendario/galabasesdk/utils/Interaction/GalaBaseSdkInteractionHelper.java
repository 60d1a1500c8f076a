/*
 * Routes named string events from the SDK to the game client and to other registered modules
 * through static, process-wide state. Each dispatch first offers the event to an optional
 * interceptor, which can consume it before any listener sees it. The game listener is a single
 * slot, and the other modules are kept in a lazily created list without duplicates.
 * dispatchEventToGame reaches only the game listener, while dispatchEventToAll reaches the game
 * listener and then every other module, in the order they were added.
 */
package com.rendario.galabasesdk.utils.Interaction;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;

public class GalaBaseSdkInteractionHelper {

    /**
     * Optional hook checked before every dispatch; returning true from it stops delivery entirely.
     */
    private static EventInterceptor eventInterceptor;

    private static GalaBaseSdkInteractionInterface gameInteractionObject;
    /**
     * Stays null until the first addInteractionListener call; the dispatch code treats null and
     * empty alike.
     */
    private static List<GalaBaseSdkInteractionInterface> interactionObjects;

    public static void setEventInterceptor(EventInterceptor eventInterceptor) {
        GalaBaseSdkInteractionHelper.eventInterceptor = eventInterceptor;
    }
    public static void setGameInteractionListener(GalaBaseSdkInteractionInterface object){
        gameInteractionObject = object;
    }

    public static void addInteractionListener(GalaBaseSdkInteractionInterface object){
        if(interactionObjects == null){
            interactionObjects = new ArrayList<>();
        }
        // contains relies on equals, so adding the same listener twice keeps a single entry and it
        // is called once per event.
        if(!interactionObjects.contains(object)){
            interactionObjects.add(object);
        }
    }

    /**
     * 派发信息给游戏客户端
     * @param eventName 消息名称
     * @param eventData 消息数据
     */
    public static void dispatchEventToGame(String eventName,String eventData){
        // The interceptor is told the dispatch type (TYPE_GAME here) so one implementation can
        // treat game-only and broadcast events differently.
        if (eventInterceptor != null && eventInterceptor.interceptEvent(EventInterceptor.TYPE_GAME, eventName, eventData)) {
            return;
        }

        if(gameInteractionObject != null) {
            gameInteractionObject.onInteractionEvent(eventName, eventData);
        }
        else {
            // With no game listener set, a GalaSdkCallUnityHelper is created and stored, so later
            // dispatches, including dispatchEventToAll, reuse it instead of logging a missing
            // listener.
            GalaLogManager.LogE("游戏交互object未设置,判断为buildsetting打包 开启log开关");
            gameInteractionObject = new GalaSdkCallUnityHelper();
            gameInteractionObject.onInteractionEvent(eventName, eventData);
        }
    }

    /**
     * 派发信息给游戏客户端
     * @param eventName 消息名称
     */
    public static void dispatchEventToGame(String eventName){

        dispatchEventToGame(eventName,null);
    }

    /**
     * 向所有的监听者发送消息
     */
    public static void dispatchEventToAll(String eventName,String eventData){
        GalaLogManager.LogI("dispatchEventToAll:eventName:"+eventName+"  eventData:"+eventData);

        // Unlike dispatchEventToGame, a missing game listener here is only logged and nothing is
        // created in its place.
        if (eventInterceptor != null && eventInterceptor.interceptEvent(EventInterceptor.TYPE_ALL, eventName, eventData)) {
            return;
        }

        //发送给游戏
        if(gameInteractionObject !=null){
            gameInteractionObject.onInteractionEvent(eventName,eventData);
        }
        else {
            GalaLogManager.LogE("游戏交互object未设置");
        }

        //发送给其他模块
        if(interactionObjects == null || interactionObjects.size()==0){
            GalaLogManager.LogE("无其他交互模块");
            return;
        }
        // Listeners run synchronously on the caller's thread; an exception from one stops delivery
        // to the ones after it.
        for(GalaBaseSdkInteractionInterface object: interactionObjects){
            object.onInteractionEvent(eventName,eventData);
        }
    }

    /**
     * 向所有的监听者发送消息
     */
    public static void dispatchEventToAll(String eventName){

        dispatchEventToAll(eventName,null);
    }

    public interface EventInterceptor {

        int TYPE_ALL = 0;
        int TYPE_GAME = 1;

        /**
         *
         * @param eventType     投递事件的类型
         * @param eventName     事件名
         * @param eventData     事件携带的数据
         * @return  true 拦截事件, false 不拦截事件
         */
        boolean interceptEvent(int eventType, String eventName, String eventData);
    }
}
