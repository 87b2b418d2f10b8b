/**
 * libshakethemall: the native side of Engine.java. One Box2D world of droids (a body, two arms
 * and two legs each) inside four walls. Positions cross JNI in screen pixels, origin at the screen
 * centre and y pointing up; angles in radians. Every call takes one lock, since the render thread
 * draws and steps while the main thread rebuilds the scene and pushes the droids.
 */
#include <jni.h>
#include <box2d/box2d.h>

#include <cmath>
#include <mutex>
#include <random>
#include <vector>

namespace {

// Pixels per metre: a 32x40 px body is 0.64x0.8 m, the size Box2D handles best.
const float PTM = 50.0f;
const float TIME_STEP = 1.0f / 60.0f;
// setGravity gets orientation degrees times the gravity factor: upright (-90) at 50 is Earth's g.
const float GRAVITY_SCALE = 9.81f / (90.0f * 50.0f);
// Speed change, in m/s, per unit of applyImpulse's and applyShakeImpulse's arguments.
const float IMPULSE_SCALE = 0.05f;
const float SHAKE_SCALE = 0.1f;
// A touch pushes droids within this many pixels, at most this many m/s per unit of strength.
const float TOUCH_REACH = 150.0f;
const float TOUCH_SCALE = 0.2f;
// Limb speed, in rad/s, per unit of light rate.
const float MOTOR_SCALE = 10.0f;

struct Droid {
	b2Body* body;
	b2Body* leftArm;
	b2Body* rightArm;
	b2Body* legs[2];
	b2RevoluteJoint* joints[4];
};

std::mutex lock;
b2World* world = nullptr;
b2Body* walls = nullptr;
b2Vec2 halfScreen;
std::vector<Droid> droids;
float motorRate = 0;
std::minstd_rand shakeRandom;

b2Body* addBox(float x, float y, float w, float h, int group) {
	b2BodyDef def;
	def.type = b2_dynamicBody;
	def.position.Set(x / PTM, y / PTM);
	b2Body* body = world->CreateBody(&def);
	b2PolygonShape box;
	box.SetAsBox(w / 2 / PTM, h / 2 / PTM);
	b2FixtureDef fixture;
	fixture.shape = &box;
	fixture.density = 1.0f;
	fixture.friction = 0.3f;
	fixture.restitution = 0.2f;
	fixture.filter.groupIndex = -group;
	body->CreateFixture(&fixture);
	return body;
}

b2RevoluteJoint* joinLimb(b2Body* body, b2Body* limb, float x, float y, float limit) {
	b2RevoluteJointDef def;
	def.Initialize(body, limb, b2Vec2(x / PTM, y / PTM));
	def.enableLimit = true;
	def.lowerAngle = -limit;
	def.upperAngle = limit;
	def.enableMotor = true;
	def.maxMotorTorque = 10.0f * limb->GetMass();
	def.motorSpeed = motorRate * MOTOR_SCALE;
	return (b2RevoluteJoint*) world->CreateJoint(&def);
}

void push(b2Body* body, b2Vec2 speed) {
	body->ApplyLinearImpulseToCenter(body->GetMass() * speed, true);
}

void callDraw(JNIEnv* env, jclass clazz, jmethodID method, b2Body* part) {
	b2Vec2 p = PTM * part->GetPosition();
	env->CallStaticVoidMethod(clazz, method, p.x, p.y, part->GetAngle());
}

}

extern "C" {

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_create(JNIEnv*, jclass) {
	std::lock_guard<std::mutex> guard(lock);
	delete world;
	world = new b2World(b2Vec2(0, 0));
	// Sleeping droids would ignore a new tilt, so none sleeps.
	world->SetAllowSleeping(false);
	walls = nullptr;
	droids.clear();
	// The limbs hold still until the next light level comes.
	motorRate = 0;
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_destroy(JNIEnv*, jclass) {
	std::lock_guard<std::mutex> guard(lock);
	delete world;
	world = nullptr;
	walls = nullptr;
	droids.clear();
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_init(JNIEnv*, jclass, jfloat w, jfloat h) {
	std::lock_guard<std::mutex> guard(lock);
	if (!world)
		return;
	halfScreen.Set(w / 2, h / 2);
	b2BodyDef def;
	walls = world->CreateBody(&def);
	b2Vec2 corners[4] = { b2Vec2(-w / 2, -h / 2), b2Vec2(w / 2, -h / 2), b2Vec2(w / 2, h / 2),
			b2Vec2(-w / 2, h / 2) };
	for (int i = 0; i < 4; i++) {
		b2EdgeShape edge;
		edge.SetTwoSided((1 / PTM) * corners[i], (1 / PTM) * corners[(i + 1) % 4]);
		walls->CreateFixture(&edge, 0);
	}
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_addDroid(JNIEnv*, jclass, jint index,
		jfloat x, jfloat y, jfloat w, jfloat h) {
	std::lock_guard<std::mutex> guard(lock);
	if (!world)
		return;
	// Arms are w/4 by 3h/5 at the body's sides, legs w/4 by 2h/5 under it, as in the skins' art.
	float armX = w / 2 + w / 8, legX = w / 4, legY = h / 2 + h / 5;
	// The caller keeps the body on screen; the limbs are kept inside the walls too.
	x = b2Clamp(x, -halfScreen.x + 3 * w / 4, halfScreen.x - 3 * w / 4);
	y = b2Clamp(y, -halfScreen.y + 9 * h / 10, halfScreen.y - h / 2);
	Droid droid;
	droid.body = addBox(x, y, w, h, index);
	droid.leftArm = addBox(x - armX, y, w / 4, 3 * h / 5, index);
	droid.rightArm = addBox(x + armX, y, w / 4, 3 * h / 5, index);
	droid.legs[0] = addBox(x - legX, y - legY, w / 4, 2 * h / 5, index);
	droid.legs[1] = addBox(x + legX, y - legY, w / 4, 2 * h / 5, index);
	droid.joints[0] = joinLimb(droid.body, droid.leftArm, x - armX, y + h / 5, b2_pi / 3);
	droid.joints[1] = joinLimb(droid.body, droid.rightArm, x + armX, y + h / 5, b2_pi / 3);
	droid.joints[2] = joinLimb(droid.body, droid.legs[0], x - legX, y - h / 2, b2_pi / 8);
	droid.joints[3] = joinLimb(droid.body, droid.legs[1], x + legX, y - h / 2, b2_pi / 8);
	droids.push_back(droid);
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_update(JNIEnv*, jclass) {
	std::lock_guard<std::mutex> guard(lock);
	if (!world)
		return;
	// A limb that reaches a limit turns back, so the limbs wave while the motors run.
	for (Droid& droid : droids) {
		for (b2RevoluteJoint* joint : droid.joints) {
			float speed = std::fabs(joint->GetMotorSpeed());
			if (joint->GetJointAngle() >= joint->GetUpperLimit())
				joint->SetMotorSpeed(-speed);
			else if (joint->GetJointAngle() <= joint->GetLowerLimit())
				joint->SetMotorSpeed(speed);
		}
	}
	world->Step(TIME_STEP, 8, 3);
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_draw(JNIEnv* env, jclass clazz) {
	std::lock_guard<std::mutex> guard(lock);
	if (!world)
		return;
	jmethodID leg = env->GetStaticMethodID(clazz, "onDrawDroidLeg", "(FFF)V");
	jmethodID leftArm = env->GetStaticMethodID(clazz, "onDrawDroidLeftArm", "(FFF)V");
	jmethodID rightArm = env->GetStaticMethodID(clazz, "onDrawDroidRightArm", "(FFF)V");
	jmethodID body = env->GetStaticMethodID(clazz, "onDrawDroidBody", "(FFF)V");
	jmethodID line = env->GetStaticMethodID(clazz, "onDrawPolyShapeLine", "(FFFF)V");
	for (Droid& droid : droids) {
		callDraw(env, clazz, leg, droid.legs[0]);
		callDraw(env, clazz, leg, droid.legs[1]);
		callDraw(env, clazz, leftArm, droid.leftArm);
		callDraw(env, clazz, rightArm, droid.rightArm);
		callDraw(env, clazz, body, droid.body);
	}
	if (!walls)
		return;
	for (b2Fixture* f = walls->GetFixtureList(); f; f = f->GetNext()) {
		b2EdgeShape* edge = (b2EdgeShape*) f->GetShape();
		b2Vec2 a = PTM * edge->m_vertex1, b = PTM * edge->m_vertex2;
		env->CallStaticVoidMethod(clazz, line, a.x, a.y, b.x, b.y);
	}
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_setGravity(JNIEnv*, jclass, jfloat x, jfloat y) {
	std::lock_guard<std::mutex> guard(lock);
	if (world)
		world->SetGravity(GRAVITY_SCALE * b2Vec2(x, y));
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_applyImpulse(JNIEnv*, jclass, jfloat x, jfloat y) {
	std::lock_guard<std::mutex> guard(lock);
	for (Droid& droid : droids)
		push(droid.body, IMPULSE_SCALE * b2Vec2(x, y));
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_applyRadialImpulse(JNIEnv*, jclass, jfloat x,
		jfloat y, jint strength) {
	std::lock_guard<std::mutex> guard(lock);
	for (Droid& droid : droids) {
		b2Vec2 away = PTM * droid.body->GetPosition() - b2Vec2(x, y);
		float distance = away.Normalize();
		// Nearer droids are pushed harder; one right under the finger goes straight up.
		if (distance < b2_epsilon)
			away.Set(0, 1);
		if (distance < TOUCH_REACH)
			push(droid.body, (strength * TOUCH_SCALE * (1 - distance / TOUCH_REACH)) * away);
	}
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_applyShakeImpulse(JNIEnv*, jclass, jfloat factor) {
	std::lock_guard<std::mutex> guard(lock);
	if (factor == 0)
		return;
	std::uniform_real_distribution<float> angle(0, 2 * b2_pi);
	for (Droid& droid : droids) {
		float a = angle(shakeRandom);
		push(droid.body, (factor * SHAKE_SCALE) * b2Vec2(std::cos(a), std::sin(a)));
	}
}

JNIEXPORT void JNICALL Java_net_cyletra_shakethemall_Engine_updateMotorRate(JNIEnv*, jclass, jfloat rate) {
	std::lock_guard<std::mutex> guard(lock);
	motorRate = rate;
	for (Droid& droid : droids)
		for (b2RevoluteJoint* joint : droid.joints)
			joint->SetMotorSpeed(rate * MOTOR_SCALE);
}

}
