package eu.valtavik.mdo.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.photoeditor.filters.FilterListener;
import eu.valtavik.mdo.photoeditor.tools.ToolType;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits the image given as the intent's data with the ToolType tools: brush, text, eraser,
 * filter, emoji and sticker. Save writes the result as JPEG to the "imagePath" extra and returns
 * RESULT_OK with that file's Uri as data; Back returns RESULT_CANCELED.
 *
 * The photo and the drawing are kept apart, as in the photoeditor library: a filter changes the
 * photo's colours, brush, text, emoji and sticker draw on the drawing layer, and the eraser
 * clears the drawing layer only.
 */
public class EditImageActivity extends Activity implements FilterListener {

	/** The filters that are done here with a ColorMatrix. */
	private static final PhotoFilter[] FILTERS = { PhotoFilter.NONE, PhotoFilter.GRAY_SCALE,
			PhotoFilter.SEPIA, PhotoFilter.NEGATIVE, PhotoFilter.BRIGHTNESS, PhotoFilter.CONTRAST,
			PhotoFilter.SATURATE };

	private static final String[] EMOJIS = { "\uD83D\uDE00", "\uD83D\uDC4D", "\u2714", "\u274C",
			"\u26A0", "\u2B50" };

	private ImageView imageView_m;
	/** The image as loaded, the layer drawn on it, and the two combined as shown and saved. */
	private Bitmap photo_m;
	private Bitmap drawing_m;
	private Bitmap result_m;
	private Canvas drawingCanvas_m;
	private ColorMatrix colorMatrix_m = new ColorMatrix();

	private ToolType tool_m = ToolType.BRUSH;
	private Paint brushPaint_m;
	private Paint eraserPaint_m;
	private Paint textPaint_m;
	/** Sizes follow the image: one unit is a hundredth of its longer side. */
	private float unit_m;
	private float lastX_m;
	private float lastY_m;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_image_activity);
		imageView_m = (ImageView) findViewById(R.id.edit_image_view);

		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			photo_m = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (photo_m == null) {
			finish();
			return;
		}

		drawing_m = Bitmap.createBitmap(photo_m.getWidth(), photo_m.getHeight(),
				Bitmap.Config.ARGB_8888);
		drawingCanvas_m = new Canvas(drawing_m);
		result_m = Bitmap.createBitmap(photo_m.getWidth(), photo_m.getHeight(),
				Bitmap.Config.ARGB_8888);
		unit_m = Math.max(photo_m.getWidth(), photo_m.getHeight()) / 100f;

		brushPaint_m = new Paint(Paint.ANTI_ALIAS_FLAG);
		brushPaint_m.setColor(Color.RED);
		brushPaint_m.setStyle(Paint.Style.STROKE);
		brushPaint_m.setStrokeCap(Paint.Cap.ROUND);
		brushPaint_m.setStrokeWidth(unit_m);

		eraserPaint_m = new Paint(brushPaint_m);
		eraserPaint_m.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserPaint_m.setStrokeWidth(4 * unit_m);

		textPaint_m = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint_m.setColor(Color.RED);
		textPaint_m.setTextSize(6 * unit_m);
		textPaint_m.setTextAlign(Paint.Align.CENTER);

		imageView_m.setImageBitmap(result_m);
		imageView_m.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onImageTouched(event);
				return true;
			}
		});
		render();
	}

	public void onToolButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.edit_image_brush_button:
			tool_m = ToolType.BRUSH;
			break;
		case R.id.edit_image_text_button:
			tool_m = ToolType.TEXT;
			break;
		case R.id.edit_image_eraser_button:
			tool_m = ToolType.ERASER;
			break;
		case R.id.edit_image_emoji_button:
			tool_m = ToolType.EMOJI;
			break;
		case R.id.edit_image_sticker_button:
			tool_m = ToolType.STICKER;
			break;
		case R.id.edit_image_filter_button:
			showFilterDialog();
			break;
		case R.id.edit_image_save_button:
			saveAndExit();
			break;
		}
	}

	/**
	 * Brush and eraser follow the finger; text, emoji and sticker are put where the finger
	 * lifts.
	 */
	private void onImageTouched(MotionEvent event) {
		// From view to image coordinates
		float[] point = { event.getX() - imageView_m.getPaddingLeft(),
				event.getY() - imageView_m.getPaddingTop() };
		Matrix inverse = new Matrix();
		imageView_m.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		final float x = point[0];
		final float y = point[1];

		if (tool_m == ToolType.BRUSH || tool_m == ToolType.ERASER) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				drawingCanvas_m.drawLine(lastX_m, lastY_m, x, y,
						tool_m == ToolType.BRUSH ? brushPaint_m : eraserPaint_m);
				render();
			}
			lastX_m = x;
			lastY_m = y;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (tool_m == ToolType.TEXT) {
				showTextDialog(x, y);
			} else if (tool_m == ToolType.EMOJI) {
				showEmojiDialog(x, y);
			} else if (tool_m == ToolType.STICKER) {
				Drawable sticker = getResources().getDrawable(android.R.drawable.btn_star_big_on);
				int half = (int) (6 * unit_m);
				sticker.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
				sticker.draw(drawingCanvas_m);
				render();
			}
		}
	}

	private void showTextDialog(final float x, final float y) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_image_text)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drawText(input.getText().toString(), x, y);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private void showEmojiDialog(final float x, final float y) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_image_emoji)
			.setItems(EMOJIS, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drawText(EMOJIS[which], x, y);
				}
			})
			.show();
	}

	private void showFilterDialog() {
		String[] names = new String[FILTERS.length];
		for (int i = 0; i < FILTERS.length; i++) {
			names[i] = FILTERS[i].name();
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_image_filter)
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onFilterSelected(FILTERS[which]);
				}
			})
			.show();
	}

	private void drawText(String text, float x, float y) {
		drawingCanvas_m.drawText(text, x, y, textPaint_m);
		render();
	}

	/**
	 * Replaces the previous filter. Filters other than those in FILTERS leave the photo as it is.
	 */
	@Override
	public void onFilterSelected(PhotoFilter photoFilter) {
		ColorMatrix matrix = new ColorMatrix();
		switch (photoFilter) {
		case GRAY_SCALE:
			matrix.setSaturation(0);
			break;
		case SEPIA:
			matrix.setSaturation(0);
			ColorMatrix tone = new ColorMatrix();
			tone.setScale(1f, 0.95f, 0.82f, 1f);
			matrix.postConcat(tone);
			break;
		case NEGATIVE:
			matrix.set(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255,
					0, 0, 0, 1, 0 });
			break;
		case BRIGHTNESS:
			matrix.set(new float[] { 1, 0, 0, 0, 40, 0, 1, 0, 0, 40, 0, 0, 1, 0, 40,
					0, 0, 0, 1, 0 });
			break;
		case CONTRAST:
			matrix.set(new float[] { 1.5f, 0, 0, 0, -64, 0, 1.5f, 0, 0, -64, 0, 0, 1.5f, 0, -64,
					0, 0, 0, 1, 0 });
			break;
		case SATURATE:
			matrix.setSaturation(2);
			break;
		default:
			break;
		}
		colorMatrix_m = matrix;
		render();
	}

	/**
	 * The filtered photo with the drawing on top.
	 */
	private void render() {
		Canvas canvas = new Canvas(result_m);
		Paint photoPaint = new Paint();
		photoPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix_m));
		canvas.drawBitmap(photo_m, 0, 0, photoPaint);
		canvas.drawBitmap(drawing_m, 0, 0, null);
		imageView_m.invalidate();
	}

	private void saveAndExit() {
		File file = new File(getIntent().getStringExtra("imagePath"));
		try {
			FileOutputStream out = new FileOutputStream(file);
			result_m.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// No action: PhotoActivity takes the data Uri as the edited image.
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
