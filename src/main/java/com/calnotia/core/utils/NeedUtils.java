/*
 * Converts between pairs of need tags (such as "有项目" with "求资本") and display phrases.
 * convertNeedType gives a short phrase and convertNeedType2 a third-person phrase.
 * convertNeedTypeToArr turns a phrase from either one back into its two tags. Each method tests
 * its cases in a fixed order, and the first match wins.
 */
package com.calnotia.core.utils;

import android.text.TextUtils;

public class NeedUtils {
	
	/**
	 * Returns the input unchanged when it is null, empty, or holds no listed tag pair. Tags are
	 * found with contains, so extra text around them is allowed. An input holding "有项目" with both
	 * "求搭档" and "求资本" gets the 搭档 phrase, because that branch is tested first.
	 */
	public static String convertNeedType(String needType){

		if (!TextUtils.isEmpty(needType)) {
			
			if(needType.contains("有技能")&&needType.contains("求加入")){
				
				needType="加入创业团队";
				
			}else if(needType.contains("有创意")&&needType.contains("求交流")){
				
				needType="创意想法交流";
				
			}else if(needType.contains("有项目")&&needType.contains("求搭档")){
				
				needType="寻求创业搭档";
				
			}else if(needType.contains("有项目")&&needType.contains("求资本")){
				
				needType="寻求项目投资";
				
			}else if(needType.contains("有项目")&&needType.contains("求合作")){
				
				needType="寻求项目合作";
				
			}else if(needType.contains("有项目")&&needType.contains("求报道")){
				
				needType="寻求媒体报道";
				
			}else if(needType.contains("有项目")&&needType.contains("求顾问")){
				
				needType="寻求项目顾问";
				
			}else if(needType.contains("有资本")&&needType.contains("求项目")){
				
				needType="投资靠谱项目";
				
			}
	
		}
		
		return needType;
		
	}
	
	/**
	 * Uses the same tag pairs and the same order as convertNeedType, but maps them to longer
	 * third-person phrases. Unmatched input is returned as is.
	 */
	public static String convertNeedType2(String needType){
		
		if (!TextUtils.isEmpty(needType)) {
			
			if(needType.contains("有技能")&&needType.contains("求加入")){
				
				needType="他们想加入创业团队";
				
			}else if(needType.contains("有创意")&&needType.contains("求交流")){
				
				needType="他们想交流创意想法";
				
			}else if(needType.contains("有项目")&&needType.contains("求搭档")){
				
				needType="他们的项目在寻求创业搭档";
				
			}else if(needType.contains("有项目")&&needType.contains("求资本")){
				
				needType="他们的项目在寻求投资";
				
			}else if(needType.contains("有项目")&&needType.contains("求合作")){
				
				needType="他们的项目在寻求合作";
				
			}else if(needType.contains("有项目")&&needType.contains("求报道")){
				
				needType="他们的项目在寻求媒体报道";
				
			}else if(needType.contains("有项目")&&needType.contains("求顾问")){
				
				needType="他们的项目在寻求顾问";
				
			}else if(needType.contains("有资本")&&needType.contains("求项目")){
				
				needType="他们想投资靠谱项目";
				
			}
	
		}
		
		return needType;
		
	}
	
	/**
	 * Returns null for null, empty or unrecognised input; otherwise returns a new two-element tag
	 * array. Each branch accepts the phrase from either converter, so
	 * convertNeedTypeToArr(convertNeedType2(s)) gives back the tag pair found in s.
	 */
	public static String[] convertNeedTypeToArr(String value){
		String[] mCategoryCodes=null;

		if(!TextUtils.isEmpty(value)){

			if (value.contains("他们想加入创业团队")||value.contains("加入创业团队")) {

				mCategoryCodes = new String[] { "有技能", "求加入" };

			} else if (value.contains("他们想交流创意想法")||value.contains("创意想法交流")){

				mCategoryCodes = new String[] { "有创意", "求交流" };

			} else if (value.contains("他们的项目在寻求创业搭档")||value.contains("寻求创业搭档")) {

				mCategoryCodes = new String[] { "有项目", "求搭档" };

			} else if (value.contains("他们的项目在寻求投资")||value.contains("寻求项目投资")) {

				mCategoryCodes = new String[] { "有项目","求资本" };

			} else if (value.contains("他们的项目在寻求合作")||value.contains("寻求项目合作")) {

				mCategoryCodes = new String[] { "有项目","求合作" };

			} else if (value.contains("他们的项目在寻求媒体报道")||value.contains("寻求媒体报道")) {

				mCategoryCodes = new String[] { "有项目","求报道" };

			} else if (value.contains("他们的项目在寻求顾问")||value.contains("寻求项目顾问")) {

				mCategoryCodes = new String[] { "有项目","求顾问" };

			} else if (value.contains("他们想投资靠谱项目")||value.contains("投资靠谱项目")) {

				mCategoryCodes = new String[] {"有资本", "求项目"};

			}

		}

		return mCategoryCodes;
	}


}
