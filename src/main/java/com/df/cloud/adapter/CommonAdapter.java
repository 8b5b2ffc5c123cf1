/*
 * Lists CommonInfo entries as rows of text plus an icon, inflating item_common and storing a
 * ViewHolder in the row's tag so reused rows skip the view lookups. The list passed to the
 * constructor is kept as given, so the count and the items read from that same list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.bean.CommonInfo;

import java.util.List;

public class CommonAdapter extends BaseAdapter {
 private Context context;
 List<CommonInfo> commonlist;
 public CommonAdapter(Context context, List<CommonInfo> commonlist){
  this.context=context;
  this.commonlist=commonlist;
 }
    
 @Override
 public int getCount() {
  return commonlist.size();
 }

 @Override
 public Object getItem(int position) {
  return commonlist.get(position);
 }

 @Override
 public long getItemId(int position) {
  return 0;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  ViewHolder holder;
  if(convertView==null){ 
   convertView=View.inflate(context, R.layout.item_common, null);
   holder=new ViewHolder(convertView);
   convertView.setTag(holder);
  }else{
   holder=(ViewHolder)convertView.getTag();
  }
  CommonInfo ci=(CommonInfo)getItem(position);  
  holder.tvOperater.setText(String.valueOf(ci.getListvalue()));
  // Only a list type of exactly "1" shows the icon; every other value hides it with INVISIBLE,
  // which still keeps its space in the layout.
  if(ci.getListtype().equals("1")){
   holder.ivOperater.setVisibility(View.VISIBLE);
  }else{
   holder.ivOperater.setVisibility(View.INVISIBLE);
  }
  
  return convertView;
 }

	class ViewHolder {
		public ImageView ivOperater;
		public TextView tvOperater;

		public ViewHolder(View view) {
			this.tvOperater = (TextView) view.findViewById(R.id.tv_operater);
			this.ivOperater = (ImageView) view.findViewById(R.id.iv_operater);
		}
	}
}
