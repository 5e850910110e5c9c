/*
 * A compound LinearLayout that inflates the settings header layout, looks up its child views once,
 * and then lets callers configure them through chainable setters. setDeviceType decides which of
 * the divider, favorites and schedule sections show, from the item tag and the scene-mode flag.
 * setIsOn records the power state that setDimming and setItemImage later read to choose the image
 * shadow. XML attributes fill the text fields that the getters return until a setter overwrites
 * them. setSceneMode takes effect only on the next setDeviceType call, and setItemImageDate must
 * come before setItemImage for the date to reach PictureMapper.
 */
package com.alvafen.app.common;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.component.RoundedImageViewWithShadow_;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PictureMapper;

public class SettingsHeader extends LinearLayout {
    private static final String TAG = SettingsHeader.class.getSimpleName();
    private View divider;
    private AppCompatCheckBox favSwitch;
    private RoundedImageViewWithShadow_ itemImage;
    private TextView itemTagTextView;
    private String itemTagText;
    private String itemNameText;
    private String scheduleDescriptionText;
    private String showFavText;
    private TextView scheduleDescription;
    private boolean showingInFav;
    private CompoundButton.OnCheckedChangeListener itemFavChangeListener;
    private TextView itemTitle;
    private Item.Tag itemTag = Item.Tag.DEVICE;
    private ImageView itemImageIcon;
    private ImageView editName;
    private View favoritesContainer;
    private View favorites;
    private boolean sceneMode = false;
    private String lasUpdateDate;
    private ProgressBar mProgressBar;
    private TextView itemImageTagText;
    private boolean powerOnOff = false;
    private ViewGroup container;
    private TextView dimLevel;
    private ImageView mTextProgressShadow;

    /**
     * Field initializers run right after the LinearLayout constructor, so getContext() is already
     * set here; this manager decides whether the dim percentage text may be shown.
     */
    protected PermissionsManager permissionsManager = PermissionsManager_.getInstance_(getContext());

    public SettingsHeader(Context context) {
        super(context);
        init(context);
    }

    public SettingsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        // Edit mode is the layout preview, where the styled attributes are not read.
        if (!isInEditMode()) {
            initAttributes(context, attrs);
        }
    }

    public SettingsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
        if (!isInEditMode()) {
            initAttributes(context, attrs);
        }
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * findViewById below can resolve them directly.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.settings_header, this, true);
        itemTagTextView = (TextView) findViewById(R.id.item_tag_label);
        itemTitle = (TextView) findViewById(R.id.item_title);
        itemImage = (RoundedImageViewWithShadow_) findViewById(R.id.item_image);
        itemImageIcon = (ImageView) findViewById(R.id.edit_image_icon);
        editName = (ImageView) findViewById(R.id.edit_name);
        divider = findViewById(R.id.bottom_divider);
        favSwitch = (AppCompatCheckBox) findViewById(R.id.show_in_favorites_chk);
        favoritesContainer = findViewById(R.id.show_in_favorites_container);
        favorites = findViewById(R.id.favorites_container);
        scheduleDescription = (TextView) findViewById(R.id.schedule_description);
        mProgressBar = (ProgressBar) findViewById(R.id.item_device_image_progress);
        mTextProgressShadow = (ImageView) findViewById(R.id.item_text_progress_shadow);
        itemImageTagText = (TextView) findViewById(R.id.item_text_tag);
        dimLevel = (TextView) findViewById(R.id.item_text_progress);

        container = (ViewGroup) findViewById(R.id.control_container);
        // Relies on the inflated container having a LayoutTransition, since getLayoutTransition
        // returns null otherwise; this turns on animation for children that appear.
        container.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);

        if (!isInEditMode()) {
            FontUtils.applyFont(dimLevel, FontUtils.Fonts.MEDIUM);
            FontUtils.applyFont(itemTagTextView, FontUtils.Fonts.MEDIUM, true);
            FontUtils.applyFont(itemTitle, FontUtils.Fonts.REGULAR);
            // Applies the default DEVICE visibility; sceneMode is still false here, so the divider
            // and favorites section start visible.
            setDeviceType(itemTag);
        }

    }

    /**
     * Recycling in finally returns the TypedArray even if a read throws; on failure the error is
     * logged and the remaining fields keep their defaults of null or false.
     */
    private void initAttributes(Context ctx, AttributeSet attrs) {
        TypedArray styleAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.SettingsHeader, 0, 0);

        try {
            itemTagText = styleAttrs.getString(R.styleable.SettingsHeader_headerItemTag);
            itemNameText = styleAttrs.getString(R.styleable.SettingsHeader_headerItemName);
            scheduleDescriptionText = styleAttrs.getString(R.styleable.SettingsHeader_headerScheduleDescription);
            showingInFav = styleAttrs.getBoolean(R.styleable.SettingsHeader_headerShowInFavorites, false);
            showFavText = styleAttrs.getString(R.styleable.SettingsHeader_headerFavoritesText);
        } catch (Exception e) {
            Log.e(TAG, " SETTINGS HEADER: Error loading attributes");
        } finally {
            styleAttrs.recycle();
        }
    }

    public String getItemLabelTagText() {
        return itemTagText;
    }

    public String getItemTitle() {
        return itemNameText;
    }

    /**
     * Example: with sceneMode true and tag SCENE, the edit icons are hidden while the divider and
     * favorites stay visible. Nothing in this class makes the hidden edit icons visible again, so
     * clearing scene mode later does not restore them.
     */
    public void setDeviceType(Item.Tag itemType) {
        itemTag = itemType;

        if (sceneMode) {
            editName.setVisibility(GONE);
            itemImageIcon.setVisibility(GONE);
        }

        switch (itemType) {
            case DEVICE:
                if (sceneMode) {
                    divider.setVisibility(GONE);
                    favoritesContainer.setVisibility(GONE);
                } else {

                    divider.setVisibility(VISIBLE);
                    favoritesContainer.setVisibility(VISIBLE);
                }
                break;
            case CONTROLLER:
            case RAB:
                divider.setVisibility(GONE);
                divider.setVisibility(GONE);
                favoritesContainer.setVisibility(GONE);
                scheduleDescription.setVisibility(GONE);
                break;
            case SCENE:
                divider.setVisibility(VISIBLE);
                favoritesContainer.setVisibility(VISIBLE);
                break;
            case GROUP:
                scheduleDescription.setVisibility(GONE);
                if (sceneMode) {
                    divider.setVisibility(GONE);
                    favoritesContainer.setVisibility(GONE);
                } else {
                    divider.setVisibility(VISIBLE);
                    favoritesContainer.setVisibility(VISIBLE);
                }
                break;
        }
        // Whatever the tag, the outer favorites container ends up visible; only its inner
        // show-in-favorites row varies.
        favorites.setVisibility(VISIBLE);
    }

    /**
     * The image shadow follows the power state last given to setIsOn, so calling this before
     * setIsOn uses the initial off state.
     */
    public SettingsHeader setDimming(int newLevel, boolean hasFeedback) {


        itemImage.setHasShadow(!powerOnOff);

        // Converts the raw level into a percentage, which drives both the selection test and the
        // displayed text.
        int percentDimLevel = OperableItem.getPercentDimFromFullValue(newLevel);
        // Update selected state of image
        if ((percentDimLevel <= 0) || itemTag.equals(Item.Tag.SCENE) || hasFeedback) {
            // A zero or negative percentage, a scene, or an item with feedback always leaves the
            // image unselected and hides the dim text.
            setItemImageSelected(false);
            dimLevel.setVisibility(GONE);
            mTextProgressShadow.setVisibility(GONE);
        } else {
            setItemImageSelected(true);
            // Only the text is updated here, not its visibility; the text stays hidden or shown as
            // setIsOn last left it.
            if (permissionsManager.isVisibleDimLevelAvailable()) {
                dimLevel.setText(getResources().getString(R.string.dim_level_value, percentDimLevel));
            }
        }

        return this;
    }

    public void setIsOn(boolean isTurnedOn, boolean hasFeedback, boolean showDimming) {
        powerOnOff = isTurnedOn;
        itemImage.setHasShadow(!powerOnOff);
        // The dim text appears only when all four conditions hold. Example: on, permitted,
        // hasFeedback true and showDimming false shows it, while setDimming with hasFeedback true
        // hides it again, so whichever of the two runs last decides.
        if (isTurnedOn && permissionsManager.isVisibleDimLevelAvailable() && hasFeedback && !showDimming) {
            setItemImageSelected(true);
            dimLevel.setVisibility(VISIBLE);
            mTextProgressShadow.setVisibility(VISIBLE);
        } else {
            setItemImageSelected(false);
            dimLevel.setVisibility(GONE);
            mTextProgressShadow.setVisibility(GONE);
        }
    }

    public void setItemFavChangeListener(CompoundButton.OnCheckedChangeListener itemFavChangeListener) {
        this.itemFavChangeListener = itemFavChangeListener;
        // The listener is attached to the checkbox, so a later setItemFavChecked that changes the
        // state also calls it.
        favSwitch.setOnCheckedChangeListener(itemFavChangeListener);
    }

    public SettingsHeader setItemFavChecked(boolean isChecked) {
        favSwitch.setChecked(isChecked);
        return this;
    }

    public SettingsHeader setItemFavText(String favShowText) {
        favSwitch.setText(favShowText);
        return this;
    }

    public SettingsHeader setItemImage(String imageName) {

        // Reads the current tag, the stored update date and the power state, so setDeviceType,
        // setItemImageDate and setIsOn should already have run.
        PictureMapper.setImage(itemTag, itemImage.getImageView(), mProgressBar, imageName, lasUpdateDate, !powerOnOff);
        // A null image name selects the no-image colour for the tag text; any non-null name, even
        // an empty one, selects the with-image colour.
        itemImageTagText.setTextColor(imageName != null ? getResources().getColor(R.color.image_tag_with_image,
                AviOnApplication.getInstance().getTheme()) : getResources().getColor(R.color.image_tag_no_image,
                AviOnApplication.getInstance().getTheme()));

        return this;
    }

    public SettingsHeader setItemImageDate(String lastImageUpdate) {
        this.lasUpdateDate = lastImageUpdate;
        return this;
    }

    public SettingsHeader setItemImageSelected(boolean isSelected) {
        itemImage.setSelected(isSelected);
        return this;
    }

    public SettingsHeader setItemLabelTagText(String labelTagText) {
        itemImageTagText.setText(labelTagText);
        // Setting a label always makes it visible and updates the value returned by
        // getItemLabelTagText.
        itemImageTagText.setVisibility(VISIBLE);
        itemTagText = labelTagText;
        return this;
    }

    public SettingsHeader setItemScheduleDescription(String scheduleDesc) {
        scheduleDescription.setText(scheduleDesc);
        // The font is reapplied on every call.
        FontUtils.applyFont(scheduleDescription, FontUtils.Fonts.REGULAR);
        return this;
    }

    public SettingsHeader setItemTitle(String titleText) {
        itemTitle.setText(titleText);
        // Keeps the getter in step with the displayed title.
        itemNameText = titleText;
        return this;
    }

    /**
     * In scene mode, setDeviceType hides the edit icons and, for devices and groups,
     * the favorites section.
     */
    public SettingsHeader setSceneMode(boolean sceneMode) {
        // Only stored here; visibility changes wait for the next setDeviceType.
        this.sceneMode = sceneMode;
        return this;
    }
}
