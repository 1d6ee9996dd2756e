/*
 * Adapts UserModel for the UI: login and profile requests are turned from UserCallback objects
 * into (result, error) lambdas. Login state, the stored user, the token and two local settings are
 * read or written straight through. Callback methods report (data, null) on success and (null,
 * message) on failure. This class holds no copies, so each access asks the model again.
 */
package top.aurora.multiplayer_box.viewmodels

import android.content.Context
import top.aurora.multiplayer_box.models.UserBase
import top.aurora.multiplayer_box.models.UserCallback
import top.aurora.multiplayer_box.models.UserLogin
import top.aurora.multiplayer_box.models.UserModel
import top.aurora.multiplayer_box.models.UserToken

/**
 * 用户管理ViewModel - 负责用户相关数据的管理和业务逻辑处理
 * 
 * 主要功能：
 * - 用户登录状态管理
 * - 用户基本信息获取
 * - 用户令牌管理
 * - 用户资料同步
 * 
 */
class UserViewModel(context: Context) {
    
    private val userModel = UserModel(context)

    /**
     * Computed on every read by asking the model, not cached in this class.
     */
    val loginStatus: Boolean
        get() = userModel.loginStatus
    
    /**
     * This is re-read on every access. Its nickname and avatar are nullable, so callers must handle
     * the absent case each time.
     */
    val userBase: UserBase
        get() = userModel.userBase
    
    fun login(phone: String, password: String, callback: (UserLogin?, String?) -> Unit) {
        userModel.login(phone, password, object : UserCallback<UserLogin> {
            override fun onSuccess(data: UserLogin) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    /**
     * Takes a numeric uid and an auth string instead of phone and password; the result pair
     * follows the same (data, null) or (null, message) rule as login.
     */
    fun authLogin(uid: Int, auth: String, callback: (UserLogin?, String?) -> Unit) {
        userModel.authLogin(uid, auth, object : UserCallback<UserLogin> {
            override fun onSuccess(data: UserLogin) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    /**
     * Has no callback, so no success or error is reported back to the caller.
     */
    fun saveUser(user: UserLogin) {
        userModel.saveUser(user)
    }
    
    /**
     * Reads the model's token at call time; this class keeps no copy.
     */
    fun getUserToken(): UserToken {
        return userModel.userToken
    }
    
    fun logout() {
        userModel.logout()
    }

    /**
     * 同步用户资料信息
     */
    fun syncProfile(callback: (UserBase?, String?) -> Unit) {
        userModel.syncProfile(object : UserCallback<UserBase> {
            override fun onSuccess(data: UserBase) {
                callback(data, null)
            }
            
            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
    
    /**
     * 获取游戏内玩家称谓
     */
    fun getGamePlayerName(): String? {
        // A null from the model passes straight through, so callers must handle the case where no
        // name is stored.
        return userModel.getGamePlayerName()
    }
    
    /**
     * 设置游戏内玩家称谓
     */
    fun setGamePlayerName(name: String) {
        userModel.setGamePlayerName(name)
    }
    
    /**
     * 是否启用悬浮窗
     */
    fun getEnableFloatingWindow(): Boolean {
        return userModel.getEnableFloatingWindow()
    }
    
    /**
     * 设置是否启用悬浮窗
     */
    fun setEnableFloatingWindow(enable: Boolean) {
        userModel.setEnableFloatingWindow(enable)
    }

    /**
     * Unlike syncProfile, fetches the profile for whatever uid is passed in, using the same
     * result-pair rule.
     */
    fun getUserProfile(uid: Int, callback: (UserBase?, String?) -> Unit) {
        userModel.getUserProfile(uid, object : UserCallback<UserBase> {
            override fun onSuccess(data: UserBase) {
                callback(data, null)
            }

            override fun onError(errorMessage: String) {
                callback(null, errorMessage)
            }
        })
    }
}
