// document_scanner: the native side of CameraPreview. findSquare finds the page, crop straightens it.
#include <jni.h>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <vector>

using namespace cv;

extern "C" {

// Writes the corners of the largest four-cornered outline in the RGBA source into points, a
// one-column CV_32FC2 Mat in the order left-top, right-top, right-bottom, left-bottom, in the
// source's pixels; leaves points empty when there is none. The search runs on a copy that fits
// the screen (width x height).
JNIEXPORT void JNICALL Java_com_selladex_documnet_scan_CameraPreview_findSquare(JNIEnv *, jobject,
		jlong sourceMatAddr, jlong pointsMatAddr, jint width, jint height) {
	Mat &source = *(Mat *) sourceMatAddr;
	Mat &points = *(Mat *) pointsMatAddr;
	points.release();

	double scale = std::min(1.0, std::max(width, height) / (double) std::max(source.cols, source.rows));
	Mat gray, edges;
	cvtColor(source, gray, COLOR_RGBA2GRAY);
	if (scale < 1.0)
		resize(gray, gray, Size(), scale, scale, INTER_AREA);
	GaussianBlur(gray, gray, Size(5, 5), 0);
	Canny(gray, edges, 50, 150);
	dilate(edges, edges, Mat());

	std::vector<std::vector<Point> > contours;
	findContours(edges, contours, RETR_LIST, CHAIN_APPROX_SIMPLE);
	// a page covers at least a twentieth of the picture
	double bestArea = gray.total() / 20.0;
	std::vector<Point> best, approx;
	for (size_t i = 0; i < contours.size(); i++) {
		approxPolyDP(contours[i], approx, 0.02 * arcLength(contours[i], true), true);
		double area = std::fabs(contourArea(approx));
		if (approx.size() == 4 && isContourConvex(approx) && area > bestArea) {
			bestArea = area;
			best = approx;
		}
	}
	if (best.empty())
		return;

	// left-top has the smallest x + y, right-bottom the largest; right-top the largest x - y,
	// left-bottom the smallest
	Point corners[4] = { best[0], best[0], best[0], best[0] };
	for (size_t i = 1; i < best.size(); i++) {
		Point p = best[i];
		if (p.x + p.y < corners[0].x + corners[0].y) corners[0] = p;
		if (p.x - p.y > corners[1].x - corners[1].y) corners[1] = p;
		if (p.x + p.y > corners[2].x + corners[2].y) corners[2] = p;
		if (p.x - p.y < corners[3].x - corners[3].y) corners[3] = p;
	}
	points.create(4, 1, CV_32FC2);
	for (int i = 0; i < 4; i++)
		points.at<Vec2f>(i) = Vec2f(corners[i].x / scale, corners[i].y / scale);
}

// Warps the four-cornered area of the source into an upright rectangle in cropped, as wide and
// as tall as its longer opposite edges.
JNIEXPORT void JNICALL Java_com_selladex_documnet_scan_CameraPreview_crop(JNIEnv *, jobject,
		jlong sourceMatAddr, jlong croppedMatAddr, jfloat rightBottomX, jfloat rightBottomY,
		jfloat rightTopX, jfloat rightTopY, jfloat leftBottomX, jfloat leftBottomY,
		jfloat leftTopX, jfloat leftTopY) {
	Mat &source = *(Mat *) sourceMatAddr;
	Mat &cropped = *(Mat *) croppedMatAddr;
	Point2f from[4] = { Point2f(leftTopX, leftTopY), Point2f(rightTopX, rightTopY),
			Point2f(rightBottomX, rightBottomY), Point2f(leftBottomX, leftBottomY) };
	int width = cvRound(std::max(norm(from[1] - from[0]), norm(from[2] - from[3])));
	int height = cvRound(std::max(norm(from[3] - from[0]), norm(from[2] - from[1])));
	Point2f to[4] = { Point2f(0, 0), Point2f(width - 1, 0), Point2f(width - 1, height - 1),
			Point2f(0, height - 1) };
	warpPerspective(source, cropped, getPerspectiveTransform(from, to), Size(width, height));
}

}
