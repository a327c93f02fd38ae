package ma.car.ti.module.location.service;

import android.location.Location;

import java.util.List;

import ma.car.ti.module.location.LocationRequestConfig;

public interface LocationService {

	/**
	 * Both backends return true only when the GPS provider is enabled.
	 */
	boolean isAvailable();

	/**
	 * 
	 * 摘要：
	 * 获取最后一次变化的位置，如果不存在，则为空。
	 * @param callback
	 *            收录位置的回调函数。
	 */
	void getLastKnownLocation(Callback<Location> callback);

	/**
	 * 
	 * 摘要：
	 *获取由指定的提供者返回的最后一次知道的位置，如果不存在，则为空。
	 * @param providers
	 *            位置提供者的名称。
	 * @param callback
	 *            收录位置的回调函数。
	 */
	void getLastKnownLocation(List<String> providers, Callback<Location> callback);

	/**
	 * 
	 * 摘要：
	 * 请求位置更新。
	 * @param config
	 *            定位更新配置。
	 * @param callback
	 *            新位置的回调函数。
	 */
	void requestLocationUpdate(LocationRequestConfig config, Callback<Location> callback);

	/**
	 * 摘要：
	 * 删除位置更新。
	 * @param callback
	 *            用来注册的位置更新请求的回调。
	 */
	void removeLocationUpdate(Callback<Location> callback);

	/**
	 * 摘要：注册应用程序可以添加的位置回调函数的位置恢复“位置”。
	 * 
	 * @param callback
	 *            包含位置的回调。
	 */
	void addLocationCallback(Callback<Location> callback);

	/**
	 * 摘要：
	 * 删除已注册的位置回调。
	 * @param callback
	 *            用来删除回调。
	 */
	void removeLocationCallback(Callback<Location> callback);

	/**
	 * 摘要：
	 * 获取已注册的位置回调列表。
	 * @return 返回一个注册的位置回调列表。这列表可能是不可修改的。
	 */
	List<Callback<Location>> getLocationCallbacks();

	/**
	 * 由{@link LocationService}使用回调来包含单个参数
	 *
	 *
	 * @param <T>
	 *            参数的类型
	 */
	public interface Callback<T> {

		/**
		 * 摘要：
		 * 执行回调的方法。
		 * @param com
		 *            回调参数。
		 */
		void execute(T com);
	}
}
