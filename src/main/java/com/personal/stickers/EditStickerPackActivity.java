/*
 * Lets the user build or edit a sticker pack from images on the device. An AsyncTaskLoader queries
 * PNG and WebP images into a grid. Tapping a grid cell appends its URI to the selection strip, and
 * tapping a strip cell removes it. When a folder path arrives in the intent extra, the pack is
 * first read back in the background to fill both the selection and an original snapshot; otherwise
 * a default name is built from the next pack id. Saving diffs the selection against that snapshot
 * on a background task, copying added images, deleting removed files and rewriting the title file,
 * then hands a new pack to an external app through an intent.
 */
package com.personal.stickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.os.OperationCanceledException;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.personal.stickers.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑或创建贴纸
 */
public class EditStickerPackActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, StickerDialog.OnConfirmListener {
    /**
     * Intent extra key for the pack folder path. A non-empty value means edit mode; it is read in
     * onCreate to load the pack and again in save to choose the target folder.
     */
    public static String folderExtra = "folder";
    /**
     * Current selection in display order; adapter positions index straight into it. addMedia
     * refuses duplicates and stops at StickerProvider.MAX_STICKERS.
     */
    private final List<Uri> selectedUris = new ArrayList<>();//已选择的媒体列表
    /**
     * Snapshot of the selection right after a pack is loaded, used by computeChanges as the
     * baseline. For a new pack it stays empty, so every selected URI counts as added.
     */
    private final List<Uri> originalUris = new ArrayList<>();//已存在（修改）过的媒体列表
    /**
     * Name shown when the screen opened; onBackPressed compares the edit field against it to
     * detect unsaved renames.
     */
    private String originalName = "";//初始贴纸名称
    private View selectedMediaEmpty;//是否显示已添加贴纸数量0
    private View mediaEmpty;//是否显示设备内贴纸数量为0
    private EditText nameEdit;//贴纸名称输入框
    private View progress;//缓冲动画
    private TextView selectedCounter;//已添加贴纸数量
    private RecyclerView selectedMedia;//已添加贴纸列表
    private View doneButton;//确认操作按钮
    private SelectedMediaAdapter selectedAdapter;//已添加贴纸列表适配器
    private AllMediaAdapter allAdapter;//设备内全部贴纸列表适配器
    private ImageLoader imageLoader;//贴纸缩略图加载器
    /**
     * Non-null only while a save runs; addMedia, removeMedia and save all return early on it, and
     * SaveStickerPackTask.onPostExecute clears it.
     */
    private SaveStickerPackTask saveTask;//贴纸包保存任务

    /**
     * 加载所有的贴纸表情
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Only one loader is started (id 0 in onCreate), so the id and args are not inspected.
        return new MediaCursorLoader(this);
    }

    /**
     * 加载所有贴纸表情
     *
     * @param cursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //判断是否显示设备内贴纸数量
        mediaEmpty.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        //显示数据
        allAdapter.swapCursor(cursor);
        //判断是否显示已添加贴纸数量
        if (allAdapter.getItemCount() == 0) {
            // With no device images at all, the empty-selection hint is hidden. addMedia and
            // removeMedia likewise show it only when the selection is empty and the grid is not.
            selectedMediaEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Dropping the adapter's cursor here matters because MediaCursorLoader.onReset closes the
     * cursor it delivered.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //更新数据
        allAdapter.swapCursor(null);
    }

    /**
     * StickerDialog.OnConfirmListener
     * 确认回调事件
     */
    @Override
    public void onDialogConfirm(int requestCode, String extra) {
        // Only the discard-changes dialog from onBackPressed uses this request code; confirming
        // leaves without saving, and the extra string is ignored.
        if (requestCode == R.string.discard_changes_confirmation) {
            finish();
        }
    }

    /**
     * EditStickerPackActivity初始化
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_edit_sticker_pack);
        //返回按钮及返回事件
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //是否显示已添加贴纸数量0
        selectedMediaEmpty = findViewById(R.id.selected_media_empty);
        //是否显示设备内贴纸数量为0
        mediaEmpty = findViewById(R.id.media_empty);
        //贴纸名称输入框
        nameEdit = findViewById(R.id.name);
        progress = findViewById(R.id.progress);
        //已添加贴纸数量
        selectedCounter = findViewById(R.id.selected_counter);
        //设备内全部贴纸列表
        final RecyclerView allMedia = findViewById(R.id.all_media);
        // Starts with one column; the real count is set once the list has a width.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        allMedia.setLayoutManager(layoutManager);
        // Recomputed on every layout pass, e.g. width 1080 minus padding 24+24 over grid_size 200
        // gives 1032/200 = 5 columns by integer division.
        allMedia.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //按列表可用宽度和缩略图尺寸计算列数
                        layoutManager.setSpanCount((allMedia.getWidth()
                                - allMedia.getPaddingLeft() - allMedia.getPaddingRight())
                                / allMedia.getContext().getResources().getDimensionPixelSize(R.dimen.grid_size));
                    }
                });
        //设置适配器
        allAdapter = new AllMediaAdapter(this, null);
        allMedia.setAdapter(allAdapter);
        //已添加贴纸列表
        selectedMedia = findViewById(R.id.selected_media);
        selectedMedia.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        selectedAdapter = new SelectedMediaAdapter();
        // Stable ids from getItemId let RecyclerView keep item views across the
        // notifyDataSetChanged calls in addMedia and removeMedia.
        selectedAdapter.setHasStableIds(true);
        selectedMedia.setAdapter(selectedAdapter);
        //设置缩略图图标尺寸
        imageLoader = new ImageLoader(getContentResolver(), getResources().getDimensionPixelSize(R.dimen.grid_size));
        doneButton = findViewById(R.id.done);
        //保存贴纸包按钮及执行事件
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        // Starts the device image query; the cursor arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        //获取贴纸包文件夹路径，编辑贴纸包时有值，创建贴纸包时为空
        final String edittingPackFolder = getIntent().getStringExtra(folderExtra);
        if (!TextUtils.isEmpty(edittingPackFolder)) {
            // Edit mode: originalUris and originalName are only filled in
            // LoadStickerPackTask.onPostExecute, so until then computeChanges sees an empty
            // baseline.
            new LoadStickerPackTask(new File(edittingPackFolder)).execute();
        } else {
            // New pack: the next id is only read here for the default name; SaveStickerPackTask
            // reads it again and advances it when the pack is written.
            originalName = getString(R.string.sticker_pack_name, Integer.toString(StickerPackIdStore.getNextId(this)));
            nameEdit.setText(originalName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 执行返回按钮事件
     */
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow goes through the same unsaved-changes check as the back key.
        onBackPressed();
        return true;
    }

    /**
     * 按钮事件click
     * 添加贴纸
     *
     * @param uri
     */
    private void addMedia(Uri uri) {
        // Ignoring taps during a save keeps the on-screen selection equal to what is being
        // written.
        if (saveTask != null) {
            return;
        }
        // A repeat tap on an already selected image scrolls to its entry instead of adding it
        // twice.
        if (selectedUris.contains(uri)) {
            selectedMedia.scrollToPosition(selectedUris.indexOf(uri));
        } else if (selectedUris.size() >= StickerProvider.MAX_STICKERS) {//贴纸数量已达上限
            // At the limit nothing is added; only a toast is shown.
            ToastHelper.show(getApplicationContext(), R.string.sticker_pack_limit, Toast.LENGTH_LONG);
        } else {
            selectedUris.add(uri);
            // Both lists are redrawn because both render from selection state.
            selectedAdapter.notifyDataSetChanged();//更新已添加贴纸列表
            allAdapter.notifyDataSetChanged();//更新全部贴纸列表
            // New URIs are appended, so the last position is the one just added.
            selectedMedia.scrollToPosition(selectedAdapter.getItemCount() - 1);
        }
        //判断添加的数量，是否显示“已添加贴纸数量0”
        selectedMediaEmpty.setVisibility(selectedAdapter.getItemCount() == 0 && allAdapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);
        //是否显示已添加贴纸数量
        selectedCounter.setVisibility(selectedAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        // Counter text is formatted from the current count and the maximum, e.g. 3 of
        // MAX_STICKERS.
        selectedCounter.setText(getString(R.string.selected_counter,
                selectedUris.size(), StickerProvider.MAX_STICKERS));
    }

    /**
     * 按钮事件click
     * 取消已添加的贴纸
     *
     * @param uri
     */
    private void removeMedia(Uri uri) {
        // Same save guard as addMedia.
        if (saveTask != null) {
            return;
        }
        // Removal is by Uri equality; a URI not in the list leaves it unchanged.
        selectedUris.remove(uri);
        selectedAdapter.notifyDataSetChanged();//更新已添加贴纸列表
        allAdapter.notifyDataSetChanged();//更新全部贴纸列表
        //判断删除的贴纸数量，是否显示“已添加贴纸数量0”
        selectedMediaEmpty.setVisibility(selectedAdapter.getItemCount() == 0 && allAdapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);
        //是否显示已添加贴纸数量
        selectedCounter.setVisibility(selectedAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        // Counter refreshed the same way as in addMedia.
        selectedCounter.setText(getString(R.string.selected_counter,
                selectedUris.size(), StickerProvider.MAX_STICKERS));
    }

    /**
     * 底部保存贴纸包按钮事件
     *
     * 1.判断当前添加贴纸数量是否达到MIN_STICKERS
     * 2.保存贴纸包
     * 3.新建的贴纸包添加至whatsapp聊天工具中
     */
    private void save() {
        //判断任务是否正在执行
        if (saveTask != null) {
            // A second tap while saving would start a second task.
            return;
        }
        // Too few stickers stops here, before any folder or file is touched.
        if (selectedUris.size() < StickerProvider.MIN_STICKERS) {
            ToastHelper.show(this, getString(R.string.too_few_stickers_selected),
                    Toast.LENGTH_LONG);
            return;
        }
        // Progress stays visible until SaveStickerPackTask.onPostExecute.
        progress.setVisibility(View.VISIBLE);
        // Only the difference is sent, so stickers already in the pack are neither copied again
        // nor deleted.
        final Pair<List<Uri>, List<Uri>> selectionChanges = computeChanges();
        // The folder extra is null or empty for a new pack, which tells the task to create a
        // folder.
        saveTask = new SaveStickerPackTask(
                getIntent().getStringExtra(folderExtra), nameEdit.getText().toString(),
                selectionChanges.first, selectionChanges.second
        );
        saveTask.execute();
    }

    /**
     * 获取修改过的uri集合
     *
     * @return 添加的贴纸和已取消的贴纸
     */
    private Pair<List<Uri>, List<Uri>> computeChanges() {
        // Example: original [a, b] and selected [b, c] give added [c] and removed [a]; each
        // contains call scans a list, so cost grows with the product of both sizes.
        List<Uri> added = new ArrayList<>();//添加的贴纸
        List<Uri> removed = new ArrayList<>();//已取消的贴纸
        for (Uri uri : originalUris) {
            if (!selectedUris.contains(uri)) {
                removed.add(uri);
            }
        }
        for (Uri uri : selectedUris) {
            if (!originalUris.contains(uri)) {
                added.add(uri);
            }
        }
        // first holds added and second holds removed; save and onBackPressed rely on that order.
        return Pair.create(added, removed);
    }

    /**
     * 点击菜单返回键的事件
     * 返回
     */
    @Override
    public void onBackPressed() {
        //获取当前修改过的selected栏数据
        final Pair<List<Uri>, List<Uri>> selectionChanges = computeChanges();
        //获取名称是否和原始名字相等，且修改过的数据数量为空
        if (nameEdit.getText().toString().equals(originalName)
                && selectionChanges.first.isEmpty() && selectionChanges.second.isEmpty()) {
            // With an unchanged name and no added or removed URIs the activity closes at once;
            // otherwise the confirmation dialog leads to onDialogConfirm.
            super.onBackPressed();
        } else {
            //提示信息
            StickerDialog.newInstance(R.string.discard_changes_confirmation, "").
                    show(getSupportFragmentManager(), "confirmation_dialog");
        }
    }

    /**
     * 添加贴纸包到whatsapp后的结果
     * 判断是否正确添加贴纸包
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches launchWhatsApp. On a cancel carrying a validation_error extra,
        // the message is logged, and the activity finishes for any result.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                final String validationError = data.getStringExtra("validation_error");
                if (validationError != null) {
                    //log validation error
                    Logger.log("Validation failed:" + validationError);
                }
            }
            finish();
        }
    }

    //加载贴纸表情包
    class LoadStickerPackTask extends AsyncTask<Void, Void, StickerPack> {
        /**
         * Pack folder to read, taken from the intent extra.
         */
        final File directory;

        LoadStickerPackTask(File directory) {
            this.directory = directory;
        }

        @Override
        protected StickerPack doInBackground(Void... voids) {
            // Building the pack runs off the main thread, and the result is applied in
            // onPostExecute.
            return new StickerPack(directory);
        }

        @Override
        protected void onPostExecute(StickerPack result) {
            // The selection is rebuilt from the pack's files; an invalid pack leaves it empty.
            selectedUris.clear();
            if (result.isValid()) {
                for (File file : result.stickerFiles) {
                    // File URIs are stored here, which is why SaveStickerPackTask can delete
                    // removed entries through uri.getPath().
                    selectedUris.add(Uri.fromFile(file));
                }
            }
            // Snapshot taken after filling the selection, so an untouched pack gives no changes.
            originalUris.clear();
            originalUris.addAll(selectedUris);
            selectedAdapter.notifyDataSetChanged();
            // Unlike addMedia, the hint here depends only on the selection being empty.
            selectedMediaEmpty.setVisibility(selectedAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            // The loaded name becomes the baseline for the unsaved-rename check.
            originalName = result.getName(getBaseContext());
            nameEdit.setText(originalName);
            //plurals：复数
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Subtitle uses a plural resource with the sticker count as both selector and
                // argument.
                actionBar.setSubtitle(getResources()
                        .getQuantityString(R.plurals.stickers_count, selectedAdapter.getItemCount(), selectedAdapter.getItemCount()));
            }
        }
    }

    /**
     * Writes the pack to storage on a background thread from the diff computed in save, then
     * reports back on the main thread.
     */
    class SaveStickerPackTask extends AsyncTask<Void, Void, StickerPack> {
        /**
         * Null or empty means a new pack is created under the app's files directory.
         */
        final String folderPath;
        final String title;
        /**
         * Holds only the added URIs from computeChanges, not the whole selection.
         */
        final List<Uri> addedUris;
        /**
         * Entries come from originalUris, which are file URIs, so each is deleted by its path.
         */
        final List<Uri> removedUris;

        SaveStickerPackTask(String folderPath, String title, List<Uri> addedUris, List<Uri> removedUris) {
            this.folderPath = folderPath;
            this.title = title;
            this.addedUris = addedUris;
            this.removedUris = removedUris;
        }

        @Override
        protected StickerPack doInBackground(Void... voids) {
            final File packDir;
            // New pack folder is files/Stickers/<next id>, e.g. next id 7 gives files/Stickers/7
            // and the store advances to 8.
            if (TextUtils.isEmpty(folderPath)) {//new sticker pack
                final File stickers = new File(getFilesDir(), "Stickers");
                // mkdirs also succeeds quietly when the folder already exists.
                stickers.mkdirs();
                final int next = StickerPackIdStore.getNextId(getBaseContext());
                packDir = new File(stickers, Integer.toString(next));
                packDir.mkdirs();
                StickerPackIdStore.setNextId(getBaseContext(), next + 1);
            } else {
                packDir = new File(folderPath);
            }
            // The title is stored as a one-key JSON object in the pack's contents file, replacing
            // any previous file.
            FileWriter stream = null;
            try {
                final JSONObject contents = new JSONObject();
                contents.put("title", title);
                stream = new FileWriter(new File(packDir, StickerPack.CONTENTS_FILE_NAME));
                stream.write(contents.toString());
                stream.flush();
                stream.close();
            } catch (JSONException e) {
                //won't happen
            } catch (IOException e) {
                // A write failure closes the stream and the save continues with the sticker
                // copies.
                FileUtils.closeQuietly(stream);
            }
            // Each added image is copied under a random UUID name with a .png extension, so names
            // do not clash with files already in the folder.
            for (Uri uri : addedUris) {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(uri);
                    // A URI the resolver cannot open is skipped without failing the save.
                    if (inputStream == null) {
                        continue;
                    }
                    outputStream = new FileOutputStream(new File(packDir, UUID.randomUUID().toString() + ".png"));
                    FileUtils.copy(inputStream, outputStream);
                } catch (IOException e) {
                    // A copy failure aborts the whole save with null, before any removal is
                    // applied.
                    return null;
                } finally {
                    FileUtils.closeQuietly(inputStream);
                    FileUtils.closeQuietly(outputStream);
                }
            }
            // Deletions run only after every copy has succeeded.
            for (Uri uri : removedUris) {
                new File(uri.getPath()).delete();
            }
            // The pack is re-read from disk so the result lists the files actually present.
            return new StickerPack(packDir);
        }

        @Override
        protected void onPostExecute(StickerPack result) {
            // Clearing saveTask re-enables taps and saving.
            progress.setVisibility(View.GONE);
            saveTask = null;
            // A null result means a copy failed; the message depends on create versus update mode.
            if (result == null) {
                ToastHelper.show(getApplicationContext(),
                        TextUtils.isEmpty(folderPath) ? R.string.failed_create_sticker_pack : R.string.failed_update_sticker_pack,
                        Toast.LENGTH_LONG);
            } else if (TextUtils.isEmpty(folderPath)) {
                // A new pack goes to the external app; an edited pack shows a toast and closes.
                launchWhatsApp(result);
            } else {
                ToastHelper.show(getApplicationContext(), R.string.sticker_pack_updated, Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    /**
     * 推送贴纸包到whatsapp聊天软件中
     *
     * @param stickerPack
     */
    private void launchWhatsApp(StickerPack stickerPack) {
        // Checks the files actually on disk, since skipped URIs can leave fewer than MIN_STICKERS
        // even though the selection passed the check in save.
        if (stickerPack.stickerFiles == null ||
                stickerPack.stickerFiles.length < StickerProvider.MIN_STICKERS) {
            ErrorDialogFragment.newInstance(R.string.too_few_stickers, false)
                    .show(getSupportFragmentManager(), "error_dialog");
        } else {
            Intent intent = new Intent();
            // The pack id, content provider authority and name travel as extras; the reply comes
            // back in onActivityResult with request code 1.
            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", stickerPack.getIdentifier(this));
            intent.putExtra("sticker_pack_authority", "com.personal.stickers.custom.provider");
            intent.putExtra("sticker_pack_name", stickerPack.getName(this));
            try {
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // Thrown when no installed app handles the action.
                ToastHelper.show(this, R.string.need_install_whatsapp, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Horizontal strip backed directly by selectedUris.
     */
    private class SelectedMediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {
        //item数量
        @Override
        public int getItemCount() {
            return selectedUris.size();
        }

        //布局view
        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            //显示缩略图
            StickerGridItemView itemView = new StickerGridItemView(viewGroup.getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            // true makes a tap on this cell remove the sticker.
            return new MediaViewHolder(itemView, true);
        }

        //设置布局view
        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            // The holder keeps the bound URI so its click listener acts on the current item.
            holder.uri = selectedUris.get(position);
            //设置图标
            imageLoader.load(holder.uri, (ImageView) holder.itemView);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the URI hash, matching the stable ids set in onCreate.
            return selectedUris.get(position).hashCode();
        }
    }

    //显示设备内所有的贴纸表情包
    private class AllMediaAdapter extends MediaCursorAdapter {

        /**
         * The cursor starts null and is swapped in by onLoadFinished.
         */
        AllMediaAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            // Cursor binding is routed to bind, which expects MediaViewHolder instances from
            // newViewHolder.
            bind((MediaViewHolder) viewHolder, cursor);
        }

        //布局view
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return newViewHolder(viewGroup, viewType);
        }

        //设置图片view
        public void bind(MediaViewHolder holder, Cursor data) {
            // Column 0 is _ID because it is first in MediaCursorLoader.PROJECTION.
            final long id = data.getLong(0);
            Uri baseUri = MediaStore.Files.getContentUri("external");
            // Builds a content URI from the row id; addMedia compares these values by equality
            // against the selection.
            holder.uri = ContentUris.withAppendedId(baseUri, id);
            imageLoader.load(holder.uri, (ImageView) holder.itemView);
        }

        public MediaViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
            StickerGridItemView itemView = new StickerGridItemView(viewGroup.getContext());
            // false makes a tap on this cell add the sticker.
            return new MediaViewHolder(itemView, false);
        }
    }

    //显示数据viewHolder
    private class MediaViewHolder extends RecyclerView.ViewHolder {
        /**
         * Reassigned on every bind, since holders are recycled across positions.
         */
        Uri uri;

        MediaViewHolder(View itemView, final boolean select) {
            super(itemView);
            // Same padding on all sides of each grid and strip cell.
            final int padding = itemView.getResources().getDimensionPixelSize(R.dimen.grid_padding);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag fixed at construction decides the strip or grid behaviour.
                    if (select) {
                        removeMedia(uri);
                    } else {
                        addMedia(uri);
                    }
                }
            });
        }
    }

    //查询设备内媒体文件的loader
    static class MediaCursorLoader extends AsyncTaskLoader<Cursor> {
        /**
         * _ID must stay first, because AllMediaAdapter.bind reads column 0.
         */
        private static final String[] PROJECTION = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
        };
        /**
         * Accessed under the loader's own lock by both the loading thread and
         * cancelLoadInBackground.
         */
        private CancellationSignal cancellationSignal;
        /**
         * Cached cursor, redelivered on restart and closed on reset.
         */
        private Cursor loadedCursor;

        MediaCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // A cached cursor is handed back at once, so a restart does not show an empty grid.
            if (loadedCursor != null) {
                deliverResult(loadedCursor);
            }

            // A new query runs only when content changed or nothing is cached.
            if (takeContentChanged() || loadedCursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any query still in flight.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Cancels any running query before the cached cursor is closed.
            onStopLoading();
            if (loadedCursor != null && !loadedCursor.isClosed()) {
                loadedCursor.close();
            }

            loadedCursor = null;
        }

        @Override
        public void cancelLoadInBackground() {
            // Cancelling the signal interrupts a resolver query already running.
            super.cancelLoadInBackground();
            synchronized (this) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
            }
        }

        /**
         * 1. Loads only .webp and .png files.
         * 2. Limits height of the images to 1024px
         */
        @Override
        public Cursor loadInBackground() {
            // The cancellation check and the creation of a new signal happen under one lock, so
            // cancelLoadInBackground cannot slip between them.
            synchronized (this) {
                if (isLoadInBackgroundCanceled()) {
                    throw new OperationCanceledException();
                }
                cancellationSignal = new CancellationSignal();
            }
            try {
                // Selects PNG and WebP images at most 1024 pixels tall, newest first. If datetaken
                // is null or 0, date_modified in seconds times 1000 stands in for it, so both
                // compare in milliseconds; ties fall back to _id descending.
                final Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Files.getContentUri("external"), PROJECTION,
                        "mime_type in ('image/png', 'image/webp') and height<=1024",
                        null, "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end DESC , _id DESC",
                        cancellationSignal);
                if (cursor != null) {
                    try {
                        // getCount makes the cursor run its query on this background thread; on
                        // failure the cursor is closed and the error rethrown.
                        cursor.getCount();
                    } catch (RuntimeException ex) {
                        cursor.close();
                        throw ex;
                    }
                }
                return cursor;
            } finally {
                synchronized (this) {
                    // Cleared even when the query throws, so a later cancel does not touch an old
                    // signal.
                    cancellationSignal = null;
                }
            }
        }

        @Override
        public void deliverResult(Cursor cursor) {
            // A result arriving after reset is closed and dropped.
            if (isReset()) {
                // A query result came in after the loader was reset
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // The new cursor is cached before delivery, and the replaced one is closed afterwards
            // unless it is the same object.
            Cursor oldCursor = loadedCursor;
            loadedCursor = cursor;
            if (isStarted()) {
                super.deliverResult(cursor);
            }
            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }

        @Override
        public void onCanceled(Cursor cursor) {
            // Results from cancelled loads are never delivered, so they are closed here.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
