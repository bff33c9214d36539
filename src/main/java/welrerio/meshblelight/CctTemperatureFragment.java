/*
 * Drives a two-channel white light from a colour-temperature wheel and a brightness seek bar, and
 * keeps five saved presets. applyColor splits the bar's 0–255 brightness between channel values w
 * and c by the wheel ratio and sends them as a pair packet. updatePreview shows the matching
 * colour and a kelvin value from the 2700–6500 range. A long press on a preset stores the current
 * ratio and brightness in AppPreferences under numbered keys; a tap reads them back, moves the
 * controls and sends them. refreshFish draws each preset's swatch and percentage from the same
 * keys.
 */
package welrerio.meshblelight;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import smb.util.BitmapUtils;
import smb.codec.ColorUtils;

import welrerio.meshblelight.Common.AppPreferences;
import welrerio.meshblelight.View.BorderTextView;
import welrerio.meshblelight.View.CCTTemperatureView;
import welrerio.meshblelight.View.RoundedImageView;
import welrerio.meshblelight.mesh.LightCommands;

public class CctTemperatureFragment extends BaseFragment {

	private BorderTextView mColorTextView;

	private CCTTemperatureView mTemperatureView;
	private TextView mTvLight;
	private TextView mTvTemperature;
	private SeekBar mSeekBar;
	/**
	 * Share of the c channel, from 0 to 1, with w getting the rest. The wheel listener and applied
	 * presets set it; the seek bar and saveStatus read it. The starting 0.5 matches the 4600k set
	 * in bindViews, which lies midway between 2700 and 6500.
	 */
	private float ratio = (float) 0.5;
	private View tfish_layout1;
	private RoundedImageView tfish_img1;
	private TextView tfish1_tv;

	private View tfish_layout2;
	private RoundedImageView tfish_img2;
	private TextView tfish2_tv;

	private View tfish_layout3;
	private RoundedImageView tfish_img3;
	private TextView tfish3_tv;

	private View tfish_layout4;
	private RoundedImageView tfish_img4;
	private TextView tfish4_tv;

	private View tfish_layout5;
	private RoundedImageView tfish_img5;
	private TextView tfish5_tv;

	/**
	 * A long press saves the current setting into preset 1 to 5 and redraws that swatch; returning
	 * true consumes the event, so the click listener does not also fire.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs1) {
				saveStatus(1, tfish_img1, tfish1_tv);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs2) {
				saveStatus(2, tfish_img2, tfish2_tv);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs3) {
				saveStatus(3, tfish_img3, tfish3_tv);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs4) {
				saveStatus(4, tfish_img4, tfish4_tv);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs5) {
				saveStatus(5, tfish_img5, tfish5_tv);
			}
			return true;
		}

	};

	/**
	 * A tap applies preset 1 to 5, or shows a note if that preset was never saved.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs1) {
				applyPresetStatus(1);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs2) {
				applyPresetStatus(2);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs3) {
				applyPresetStatus(3);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs4) {
				applyPresetStatus(4);
			} else if (v.getId() == R.id.fragment_cct_temperatures_layoutfish_cs5) {
				applyPresetStatus(5);
			}
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress is read on a 0–255 scale: 128 gives 0.502, shown as 50. Only user drags
			// send a command; the setProgress call in applyPresetStatus also lands here with
			// fromUser false, so it updates the text without a second send.
			float percent = progress / (float) 255;
			mTvLight.setText(String.valueOf(Math.round(percent * 100)));
			if (fromUser)
				applyColor(ratio, percent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cct_temperatures, null);
		bindViews(view);
		refreshAllFish();
		return view;
	}

	// 绑定视图
	private void bindViews(View view) {
		mColorTextView = (BorderTextView) view
				.findViewById(R.id.fragment_cct_temperatures_previewColor);
		mTemperatureView = (CCTTemperatureView) view
				.findViewById(R.id.fragment_cct_temperatures_colorTemperatureView1);
		mTvLight = view.findViewById(R.id.fragment_cct_temperatures_tvLightValue);
		mTvTemperature = (TextView) view
				.findViewById(R.id.fragment_cct_temperatures_tvTemperatureValue);
		mTvTemperature.setText("4600k");
		mSeekBar = view.findViewById(R.id.fragment_cct_temperatures_seekBarLight);
		tfish1_tv = view.findViewById(R.id.fragment_cct_temperatures_tvfish_cs1);
		tfish2_tv = view.findViewById(R.id.fragment_cct_temperatures_tvfish_cs2);
		tfish3_tv = view.findViewById(R.id.fragment_cct_temperatures_tvfish_cs3);
		tfish4_tv = view.findViewById(R.id.fragment_cct_temperatures_tvfish_cs4);
		tfish5_tv = view.findViewById(R.id.fragment_cct_temperatures_tvfish_cs5);
		tfish_layout1 = view.findViewById(R.id.fragment_cct_temperatures_layoutfish_cs1);
		tfish_layout2 = view.findViewById(R.id.fragment_cct_temperatures_layoutfish_cs2);
		tfish_layout3 = view.findViewById(R.id.fragment_cct_temperatures_layoutfish_cs3);
		tfish_layout4 = view.findViewById(R.id.fragment_cct_temperatures_layoutfish_cs4);
		tfish_layout5 = view.findViewById(R.id.fragment_cct_temperatures_layoutfish_cs5);
		tfish_img1 = view.findViewById(R.id.fragment_cct_temperatures_ivfish_cs1);
		tfish_img2 = view.findViewById(R.id.fragment_cct_temperatures_ivfish_cs2);
		tfish_img3 = view.findViewById(R.id.fragment_cct_temperatures_ivfish_cs3);
		tfish_img4 = view.findViewById(R.id.fragment_cct_temperatures_ivfish_cs4);
		tfish_img5 = view.findViewById(R.id.fragment_cct_temperatures_ivfish_cs5);

		mTemperatureView.setOnTemperatureListener(temperatureListener);
		mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		tfish_layout1.setOnClickListener(clickListener);
		tfish_layout2.setOnClickListener(clickListener);
		tfish_layout3.setOnClickListener(clickListener);
		tfish_layout4.setOnClickListener(clickListener);
		tfish_layout5.setOnClickListener(clickListener);
		tfish_layout1.setOnLongClickListener(longClickListener);
		tfish_layout2.setOnLongClickListener(longClickListener);
		tfish_layout3.setOnLongClickListener(longClickListener);
		tfish_layout4.setOnLongClickListener(longClickListener);
		tfish_layout5.setOnLongClickListener(longClickListener);
	}

	// 刷新鱼预设
	private void refreshAllFish() {
		refreshFish(1, tfish_img1, tfish1_tv);
		refreshFish(2, tfish_img2, tfish2_tv);
		refreshFish(3, tfish_img3, tfish3_tv);
		refreshFish(4, tfish_img4, tfish4_tv);
		refreshFish(5, tfish_img5, tfish5_tv);
	}

	// 应用颜色
	private void applyColor(float ratio, float value) {
		byte[] data = null;
		int w = 0;
		int c = 0;
		// Example: ratio 0.5 at value 1.0 gives w = round(127.5) = 128 and c = 128; ratio 0.25 at
		// value 0.5 gives w = round(95.6) = 96 and c = 32.
		w = Math.round((1 - ratio) * value * 255);
		c = Math.round((ratio) * value * 255);
		// A packet is built only for deviceType -1 or 1, and both use the same pair packet.
		if (deviceType == -1)
			data = LightCommands.buildPairPacket(w, c);
		else if (deviceType == 1) 
			data = LightCommands.buildPairPacket(w, c);
		((ActivityTabBase) getActivity()).setPowerState(true);
		sendCommand(data);
	}

	private void updatePreview(float ratio) {
		// The ratio is passed to mapRange with the 0–1 input range and the 2700–6500 output range;
		// refreshFish uses the same mapping to colour the preset swatches.
		int temperature = (int) ColorUtils.mapRange(0.0F, 1.0F, 2700, 6500, ratio);
		int color = ColorUtils.kelvinToColor(temperature);
		mColorTextView.setBackgroundColor(color);
		mTvTemperature.setText(temperature + "k");

	}

	private void applyPresetStatus(int position) {
		float ratio = AppPreferences.getInstance().getFloat(
				"FRAGMENT_CCT_TEMPERATURES_DIY_PROGRESS_" + position, -1.0F);
		int wholeLightValue = AppPreferences.getInstance().getInt(
				"FRAGMENT_CCT_TEMPERATURES_DIY_LIGHT_" + position, -1);
		if (ratio == -1 || wholeLightValue == -1) {
			Toast.makeText(getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_LONG).show();
			return;
		}
		// The shared ratio is updated first, so later seek bar drags keep this preset's colour
		// temperature.
		this.ratio = ratio;
		updatePreview(ratio);
		mTvLight.setText(String.valueOf(Math.round(wholeLightValue / (float) 255 * 100)));
		mSeekBar.setProgress(wholeLightValue);
		mTemperatureView.setProgress(ratio);
		applyColor(ratio, wholeLightValue / (float) 255);
	}

	private void saveStatus(int position, ImageView imageView, TextView textView) {

		// Stores the current ratio and the raw 0–255 progress, not a percentage; applyPresetStatus
		// and refreshFish read the same keys.
		AppPreferences.getInstance().putFloat("FRAGMENT_CCT_TEMPERATURES_DIY_PROGRESS_" + position, ratio);
		AppPreferences.getInstance().putInt("FRAGMENT_CCT_TEMPERATURES_DIY_LIGHT_" + position,
				mSeekBar.getProgress());
		refreshFish(position, imageView, textView);
	}

	private void refreshFish(int position, ImageView imageView, TextView textView) {
		float progress = AppPreferences.getInstance().getFloat(
				"FRAGMENT_CCT_TEMPERATURES_DIY_PROGRESS_" + position, -1.0F);
		int i = AppPreferences.getInstance().getInt(
				"FRAGMENT_CCT_TEMPERATURES_DIY_LIGHT_" + position, -1);
		// A swatch is coloured only when both values exist; otherwise it gets a bitmap of colour
		// value 0 and its text is left unchanged. Example: a stored light of 191 shows round(74.9)
		// = 75%.
		if (progress != -1 && i != -1) {
			int temperature = (int) ColorUtils.mapRange(0.0F, 1.0F, 2700, 6500, progress);
			Bitmap bmp = BitmapUtils.createColorBitmap(200, 200, ColorUtils.kelvinToColor(temperature));
			imageView.setImageBitmap(bmp);
			textView.setText(String.valueOf(Math.round(i / (float) 255 * 100)) + "%");
		} else {
			Bitmap bmp = BitmapUtils.createColorBitmap(200, 200, 0);
			imageView.setImageBitmap(bmp);
		}

	}

	CCTTemperatureView.OnTemperatureListener temperatureListener = new CCTTemperatureView.OnTemperatureListener() {

		@Override
		public void onTemperatureChanged(float wheelRatio) {

			// Brightness still comes from the seek bar here; the wheel changes only how it is
			// split between w and c.
			float percent = mSeekBar.getProgress() / (float) 255;	
			// The ratio is recomputed from the rounded channel values so that the stored ratio
			// matches what is sent. For example, wheelRatio 0.4 at progress 3 gives w = 2 and c = 1,
			// so ratio becomes 0.333. At zero brightness w + c is 0, so the raw value is kept to
			// avoid dividing by zero.
			if (percent > 0) {
				int w = Math.round((1 - wheelRatio) * percent * 255);
				int c = Math.round((wheelRatio) * percent * 255);
				ratio = c * 1f / (w + c);
			}else{
				ratio = wheelRatio;
			}
			updatePreview(ratio);
			applyColor(ratio, percent);
		}
	};
}
