/*
 * Adapts SocialModel for the UI by turning each SocialCallback into a plain (result, error)
 * lambda. Every method passes its argument to the model method of the same name and maps the two
 * callback branches: success gives a null error, failure passes the model's message through. Query
 * methods send null as the result on failure, and methods that change state send true or false.
 * The only state is one SocialModel, so calls need no order, and each lambda runs on whatever
 * thread the model calls back on.
 */
package top.aurora.multiplayer_box.viewmodels

import android.content.Context
import top.aurora.multiplayer_box.models.FriendPage
import top.aurora.multiplayer_box.models.FriendRequestInfo
import top.aurora.multiplayer_box.models.FriendRequestsData
import top.aurora.multiplayer_box.models.SocialCallback
import top.aurora.multiplayer_box.models.SocialModel

/**
 * 社交管理ViewModel - 负责社交关系管理和业务逻辑处理
 * 
 * 主要功能：
 * - 好友关系管理（好友申请、拉黑、解除拉黑等）
 * - 为UI层提供社交相关数据
 * 
 */
class SocialViewModel(context: Context) {
    
    /**
     * Built once from the constructor's context and shared by every method; the context itself is
     * not kept in a property.
     */
    private val socialModel = SocialModel(context)

    /**
     * The relation code is passed on exactly as the model reports it; on failure the caller gets
     * (null, message), so a null first argument, not any particular number, marks the error.
     */
    fun getUserRelation(targetUid: Int, callback: (Int?, String?) -> Unit) {
        socialModel.getUserRelation(targetUid, object : SocialCallback<Int> {
            override fun onSuccess(data: Int) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    fun addToBlacklist(targetUid: Int, callback: (Boolean, String?) -> Unit) {
        socialModel.addToBlacklist(targetUid, object : SocialCallback<Boolean> {
            // The Boolean the model delivers is not read here: any onSuccess reports true, and
            // only onError reports false.
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }
    
    fun removeFromBlacklist(targetUid: Int, callback: (Boolean, String?) -> Unit) {
        socialModel.removeFromBlacklist(targetUid, object : SocialCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }
    
    fun sendFriendRequest(targetUid: Int, callback: (Boolean, String?) -> Unit) {
        socialModel.sendFriendRequest(targetUid, object : SocialCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }
    
    /**
     * Because page defaults to 1 and callback comes last, getFriendList { data, error -> } fetches
     * the first page using a trailing lambda.
     */
    fun getFriendList(page: Int = 1, callback: (FriendPage?, String?) -> Unit) {
        socialModel.getFriendList(page, object : SocialCallback<FriendPage> {
            override fun onSuccess(data: FriendPage) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    fun getPendingFriendRequests(callback: (FriendRequestsData?, String?) -> Unit) {
        socialModel.getPendingFriendRequests(object : SocialCallback<FriendRequestsData> {
            override fun onSuccess(data: FriendRequestsData) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    /**
     * Blacklisted users come typed as FriendRequestInfo entries; an empty blacklist still arrives
     * as a non-null list, distinct from the null sent on failure.
     */
    fun getBlacklist(callback: (List<FriendRequestInfo>?, String?) -> Unit) {
        socialModel.getBlacklist(object : SocialCallback<List<FriendRequestInfo>> {
            override fun onSuccess(data: List<FriendRequestInfo>) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    fun acceptFriendRequest(requesterUid: Int, callback: (Boolean, String?) -> Unit) {
        // As with the blacklist calls, success maps to true whatever Boolean the model sent;
        // rejectFriendRequest below follows the same rule.
        socialModel.acceptFriendRequest(requesterUid, object : SocialCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }
    
    fun rejectFriendRequest(requesterUid: Int, callback: (Boolean, String?) -> Unit) {
        socialModel.rejectFriendRequest(requesterUid, object : SocialCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                callback(true, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(false, errorMessage)
            }
        })
    }
}
