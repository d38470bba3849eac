package cn.com.do1.dqdp.android.component;

import android.view.View;

import java.util.Arrays;

/**
 * MutexVisibility.java
 * 
 * @description 用于对activity中view设置可见与隐藏 ,通过构造方法中传入的共享一种显示规则的group[] 通过调用
 *              addMutexVisibility()来添加同时显示与隐藏的规则组 通过调用setViewVisbility()来对某一view设置显示或隐藏
 */
public class MutexVisibility {
	/**
	 * Indexed as [rule][group][view ids]; each rule lists groups that are shown one at a time.
	 */
	private int[][][] mutextViewIds = new int[0][0][0];//[rule][group][view ids]

	/**
	 * MutexVisibility构造方法..
	 * @param idgroups-<br>
	 * 				示例：xxx通过yy,ii进行设置... 则groups:{{xxx,id1,id2},{xxy,id01,id02,id03....}}
	 */
	public MutexVisibility(int[]... idgroups) {
		addMutexVisibility(idgroups);
	}
	
	/**
	 * addMutexVisibility()-- 增加一组显示效果
	 * 如: xx通过yy,ii进行设置--{{xxx,id1,id2},{xxy,id01,id02,id03}}
	 * @param resGroup
	 */
	public void addMutexVisibility(int[]... resGroup) {
		// alloc mem size for old mutextViewIds
		int[][][] mutextViewIdsTemp = new int[this.mutextViewIds.length + 1][resGroup.length][0];
		// Earlier rules are carried over, and the new rule goes in the last slot.
		if (this.mutextViewIds.length > 0) {
			System.arraycopy(this.mutextViewIds, 0, mutextViewIdsTemp, 0, this.mutextViewIds.length);
		}
		int idx = 0;
		for (int[] resSub : resGroup) {
			// Sorts the caller's arrays in place, because the same arrays are stored and later
			// searched with binarySearch, which needs sorted input.
			Arrays.sort(resSub);
			mutextViewIdsTemp[this.mutextViewIds.length][idx] = resGroup[idx];
			idx++;
		}

		this.mutextViewIds = mutextViewIdsTemp;
	}
	
	/**
	 * setViewVisbility()-- xxx.设置显示的状态
	 * 设置像xxx的显示,通过yy,ii的隐藏、显示来达到效果
	 * @param mutextView -- xxx通过yy,ii进行设置
	 * @param viewId -- xxx 
	 * @param visibility -- 显示效果
	 */
	public void setViewVisbility(View mutextView, int viewId, int visibility) {
		// GONE for the target shows the other groups; VISIBLE or INVISIBLE hides them with GONE.
		int mutexVisibility = visibility == View.GONE ? View.VISIBLE : View.GONE;
		int idx = 0;
		for (int[][] mutextViewId : this.mutextViewIds) {
			idx = 0;
			for (int[] ids : mutextViewId) {
				// If the id appears in several rules, each one is applied in order, and later
				// rules overwrite earlier ones.
				if (Arrays.binarySearch(ids, viewId) > -1) {				
			 		_setVisbilitys(mutextView, mutextViewId, idx, visibility, mutexVisibility);
				}
				idx++;
			}
		}
		// Applied last so that the target keeps the requested state even when its group was set
		// differently. The id must exist under mutextView.
		View v =mutextView.findViewById(viewId); 
				v.setVisibility(visibility);
	}

/**
 * _setVisbilitys()-- 设置像xxx的显示,通过yy,ii的隐藏、显示来达到效果
 * 
 * @param view -- xxx通过yy,ii进行设置
 * @param mutextViewId -- {{xxx,id1,id2},{xxy,id01,id02,id03}}
 * @param index -- 要显示的viewId的
 * @param visibility -- 显示的状态
 * @param mutexVisibility -- 隐藏的状态
 */
	private void _setVisbilitys(View view, int[][] mutextViewId, int index, int visibility, int mutexVisibility) {
		// Only the group at index gets the requested state; every other group gets the opposite
		// one.
		for (int idx = 0; idx < mutextViewId.length; idx++) {
			if (idx == index) {
				for (int viewId : mutextViewId[idx]) {
					view.findViewById(viewId).setVisibility(visibility);  //预设置
				}
			} else {
				for (int viewId : mutextViewId[idx]) {
					view.findViewById(viewId).setVisibility(mutexVisibility);
				}
			}
		}
	}
}
